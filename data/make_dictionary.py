#!/usr/bin/env python3
"""Builds the dictionary files that tw.torrevex.dictionary.Dictionary maps, from dictionary.txt.

All numbers are little-endian. A reading is one short packed as PhoneticIndex.encode packs it:
initial (1-21 from U+3105) << 9 | medial (1-3 from U+3127) << 7 | final (1-13 from U+311A) << 3 |
tone (0 first, 2 U+02CA, 3 U+02C7, 4 U+02CB, 5 U+02D9).

words.tab        int count, then 10-byte entries: int code point, short reading, float weight,
                 in the order of dictionary.txt (most common first)
words.idx        int count, then int entry numbers sorted by reading, then weight (highest first)
phrases.tab      int count, then records: short chars n, short syllables m, float weight,
                 m short readings, n UTF-16 chars; sorted by readings, then weight
phrases.idx      int count, then int record offsets in phrases.tab, in record order
phrases_sug.tab  the same records, sorted by first character, then weight
phrases_sug.idx  "SUGIDX", int count, then 10-byte entries sorted by code point: int code point,
                 int offset of its first phrases_sug.tab record (-1: none), short preferred reading

Run: python3 data/make_dictionary.py (writes next to this script).
"""
import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))
TONES = {'\u02ca': 2, '\u02c7': 3, '\u02cb': 4, '\u02d9': 5}


def encode(syllable):
    code = 0
    for c in syllable:
        o = ord(c)
        if 0x3105 <= o <= 0x3119:
            code |= (o - 0x3105 + 1) << 9
        elif 0x3127 <= o <= 0x3129:
            code |= (o - 0x3127 + 1) << 7
        elif 0x311A <= o <= 0x3126:
            code |= (o - 0x311A + 1) << 3
        elif c in TONES:
            code |= TONES[c]
        else:
            raise ValueError('not a Bopomofo symbol: %r in %r' % (c, syllable))
    return code


def record(text, readings, weight):
    units = text.encode('utf-16-le')
    return (struct.pack('<hhf', len(units) // 2, len(readings), weight)
            + b''.join(struct.pack('<H', r) for r in readings) + units)


def main():
    words, phrases = [], []
    with open(os.path.join(HERE, 'dictionary.txt'), encoding='utf-8') as f:
        for line in f:
            line = line.strip()
            if not line or line.startswith('#'):
                continue
            parts = line.split()
            text, weight = parts[0], float(parts[-1])
            readings = [encode(s) for s in parts[1:-1]]
            if len(readings) != len(text):
                raise ValueError('one reading a character: ' + line)
            (words if len(text) == 1 else phrases).append((text, readings, weight))

    def write(name, data):
        with open(os.path.join(HERE, name), 'wb') as out:
            out.write(data)

    write('words.tab', struct.pack('<i', len(words)) + b''.join(
        struct.pack('<ihf', ord(t), r[0] - 0x10000 if r[0] > 0x7FFF else r[0], w) for t, r, w in words))
    order = sorted(range(len(words)), key=lambda i: (words[i][1][0], -words[i][2], i))
    write('words.idx', struct.pack('<i', len(order)) + b''.join(struct.pack('<i', i) for i in order))

    def table(rows):
        body, offsets = b'', []
        for text, readings, weight in rows:
            offsets.append(4 + len(body))
            body += record(text, readings, weight)
        return struct.pack('<i', len(rows)) + body, offsets

    by_reading = sorted(phrases, key=lambda p: (p[1], -p[2]))
    data, offsets = table(by_reading)
    write('phrases.tab', data)
    write('phrases.idx', struct.pack('<i', len(offsets)) + b''.join(struct.pack('<i', o) for o in offsets))

    by_first = sorted(phrases, key=lambda p: (ord(p[0][0]), -p[2]))
    data, offsets = table(by_first)
    write('phrases_sug.tab', data)
    first_offset = {}
    for (text, _, _), offset in zip(by_first, offsets):
        first_offset.setdefault(ord(text[0]), offset)
    preferred = {}
    for text, readings, weight in words:
        if ord(text) not in preferred or weight > preferred[ord(text)][1]:
            preferred[ord(text)] = (readings[0], weight)
    keys = sorted(set(first_offset) | set(preferred))
    write('phrases_sug.idx', b'SUGIDX' + struct.pack('<i', len(keys)) + b''.join(
        struct.pack('<iiH', k, first_offset.get(k, -1), preferred.get(k, (0, 0))[0]) for k in keys))


if __name__ == '__main__':
    main()
