#!/usr/bin/env python3
"""Stand-in for the product's own UDP licence/update server.

The real server cannot be reached here. The input-method server's UpdateChecker
and the settings app (queryLicense, registerLicense, update download) talk to
it over UDP; socks.json in the app-data folder (torrevexServerAddress,
torrevexServerUdpPort) points them at this stand-in instead.

Wire format (as in UpdateQuery.cipherToBytes / AppUtils.scrambleToBytes):
a datagram is keyA, keyB (big-endian 16-bit), then one big-endian 16-bit value
per UTF-16 code unit c: ((c - keyA) ^ keyB) & 0xFFFF, or 0 when c == 0.
The request is JSON UserInfo; the reply is JSON shaped like ServerResponse.

Replies are computed from each request:
  - licence query: the account's trial start date (the first time this
    stand-in saw the account) and whether more than 28 days have passed;
  - no licence is ever valid (validLicensed false); an activation request
    (licenseRegisterRequest true) is refused the same way;
  - latestVersionToDownload/downloadURL only when --latest is newer than the
    request's torrevexVersion; the download itself (a small generated file)
    is served over HTTP on 127.0.0.1.

Usage:
  python3 stubs/license_server.py --port 18181 [--latest 9.9.9]
      [--state trials.json] [--http-port 0]
Binds 127.0.0.1 only. Prints "ready udp=P http=H" on stdout once listening;
logs each request to stderr.
"""

import argparse
import atexit
import datetime
import functools
import http.server
import json
import os
import random
import re
import shutil
import signal
import socket
import sys
import tempfile
import threading

TRIAL = datetime.timedelta(days=28)
MAX_ACCOUNTS = 10000          # bound for the in-memory table
INSTALLER_SIZE = 48 * 1024    # bytes of the generated download


def log(msg):
    print("license_server: " + msg, file=sys.stderr, flush=True)


# ---- cipher ---------------------------------------------------------------

def cipher(text, key_a=None, key_b=None):
    """Ciphers text as the Java clients do; random keys in their ranges."""
    units = text.encode("utf-16-be")
    units = [(units[i] << 8) | units[i + 1] for i in range(0, len(units), 2)]
    while key_a is None or key_b is None:
        a, b = random.randint(55, 1165), random.randint(66, 2287)
        # A unit equal to keyA+keyB would cipher to 0, which the Java
        # decipher reads back as '\0': choose keys that avoid it.
        if (a + b) & 0xFFFF not in units:
            key_a, key_b = a, b
    out = bytearray()
    out += (key_a & 0xFFFF).to_bytes(2, "big") + (key_b & 0xFFFF).to_bytes(2, "big")
    for c in units:
        s = 0 if c == 0 else ((c - key_a) ^ key_b) & 0xFFFF
        out += s.to_bytes(2, "big")
    return bytes(out)


def decipher(data):
    """Deciphers a datagram as UpdateQuery.decipherFromBytes does."""
    if len(data) < 4:
        return ""
    key_a = int.from_bytes(data[0:2], "big")
    key_b = int.from_bytes(data[2:4], "big")
    out = bytearray()
    for i in range(4, len(data) - 1, 2):
        s = int.from_bytes(data[i:i + 2], "big")
        c = 0 if s == 0 else ((s ^ key_b) + key_a) & 0xFFFF
        out += c.to_bytes(2, "big")
    return out.decode("utf-16-be", errors="replace")


# ---- versions and dates ---------------------------------------------------

def version_key(v):
    """Dotted parts compared numerically ("2.10.0" > "2.9.1")."""
    parts = []
    for p in str(v).strip().split("."):
        m = re.match(r"\d+", p)
        parts.append(int(m.group()) if m else 0)
    while len(parts) > 1 and parts[-1] == 0:
        parts.pop()
    return parts


def iso(dt):
    return dt.astimezone(datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.") + \
        "%03dZ" % (dt.microsecond // 1000)


def parse_iso(text):
    dt = datetime.datetime.fromisoformat(text.replace("Z", "+00:00"))
    return dt if dt.tzinfo else dt.replace(tzinfo=datetime.timezone.utc)


# ---- trial starts ---------------------------------------------------------

class Trials:
    """account -> first-seen date, in memory or in the --state JSON file."""

    def __init__(self, path):
        self.path = path
        self.memory = {}

    def _load(self):
        if not self.path:
            return self.memory
        try:
            with open(self.path, encoding="utf-8") as f:
                data = json.load(f)
            return data if isinstance(data, dict) else {}
        except (OSError, ValueError):
            return {}

    def first_seen(self, account, now):
        table = self._load()
        if account in table:
            try:
                return parse_iso(str(table[account]))
            except ValueError:
                log("bad date for %r in state, restarting its trial" % account)
        if len(table) >= MAX_ACCOUNTS:
            table.pop(next(iter(table)))
        table[account] = iso(now)
        if self.path:
            tmp = self.path + ".tmp"
            with open(tmp, "w", encoding="utf-8") as f:
                json.dump(table, f, indent=1, sort_keys=True)
            os.replace(tmp, self.path)
        return now


# ---- download -------------------------------------------------------------

def make_installer(version, directory):
    safe = re.sub(r"[^0-9A-Za-z._-]", "_", version)
    path = os.path.join(directory, "torrevex-setup-%s.exe" % safe)
    head = ("stand-in installer for version %s (generated by %s)\n"
            % (version, os.path.basename(__file__))).encode("utf-8")
    body = bytes((i * 7 + 3) & 0xFF for i in range(INSTALLER_SIZE - len(head)))
    with open(path, "wb") as f:
        f.write(head + body)
    return path


class QuietHandler(http.server.SimpleHTTPRequestHandler):
    def log_message(self, fmt, *args):
        log("http " + (fmt % args))


def start_http(directory, port):
    handler = functools.partial(QuietHandler, directory=directory)
    httpd = http.server.ThreadingHTTPServer(("127.0.0.1", port), handler)
    threading.Thread(target=httpd.serve_forever, daemon=True).start()
    return httpd.server_address[1]


# ---- replies --------------------------------------------------------------

def reply_for(req, latest, download, trials, now):
    account = str(req.get("userAccount") or "").strip()
    client_version = str(req.get("torrevexVersion") or "").strip()
    reply = {"version": str(req.get("version") or ""), "validLicensed": False}
    if account:
        start = trials.first_seen(account, now)
        expired = now - start > TRIAL
        reply["startDate"] = iso(start)
        reply["trialPeriodExpired"] = expired
        if expired:
            msg = "trial period expired (started %s)" % reply["startDate"][:10]
        else:
            left = -(-(start + TRIAL - now) // datetime.timedelta(days=1))
            msg = "trial started %s, %d days left" % (reply["startDate"][:10], left)
    else:
        reply["trialPeriodExpired"] = False
        msg = "no userAccount in request"
    if req.get("licenseRegisterRequest"):
        msg = "activation refused; " + msg
    if latest and client_version and version_key(latest) > version_key(client_version):
        size, url = download
        reply["latestVersionToDownload"] = latest
        reply["downloadURL"] = "%d,%s" % (size, url)
        msg += "; version %s available" % latest
    reply["message"] = msg
    return reply


def main():
    ap = argparse.ArgumentParser(description=__doc__.split("\n\n")[0])
    ap.add_argument("--port", type=int, required=True, help="UDP port on 127.0.0.1")
    ap.add_argument("--latest", help="version announced to older clients")
    ap.add_argument("--state", help="JSON file of account -> first-seen ISO date")
    ap.add_argument("--http-port", type=int, default=0, help="download port (0 = any)")
    args = ap.parse_args()

    download = None
    http_port = None
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    if args.latest:
        tmp = tempfile.mkdtemp(prefix="license-stub-")
        atexit.register(shutil.rmtree, tmp, True)
        path = make_installer(args.latest, tmp)
        http_port = start_http(tmp, args.http_port)
        download = (os.path.getsize(path),
                    "http://127.0.0.1:%d/%s" % (http_port, os.path.basename(path)))

    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind(("127.0.0.1", args.port))
    trials = Trials(args.state)
    print("ready udp=%d http=%s" % (sock.getsockname()[1], http_port or "-"), flush=True)
    log("listening on udp 127.0.0.1:%d, latest=%s%s" % (
        sock.getsockname()[1], args.latest or "-",
        ", download " + download[1] if download else ""))

    while True:
        data, addr = sock.recvfrom(65535)
        try:
            text = decipher(data)
            req = json.loads(text)
            if not isinstance(req, dict):
                raise ValueError("request is not a JSON object")
        except ValueError as e:
            log("%s:%d unreadable request (%d bytes): %s" % (addr[0], addr[1], len(data), e))
            continue
        reply = reply_for(req, args.latest, download,
                          trials, datetime.datetime.now(datetime.timezone.utc))
        out = json.dumps(reply, ensure_ascii=False, separators=(",", ":"))
        sock.sendto(cipher(out), addr)
        log("%s:%d account=%r torrevexVersion=%r register=%s -> %s" % (
            addr[0], addr[1], req.get("userAccount"), req.get("torrevexVersion"),
            bool(req.get("licenseRegisterRequest")), out))


if __name__ == "__main__":
    try:
        main()
    except KeyboardInterrupt:
        pass
