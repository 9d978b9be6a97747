#!/usr/bin/env python3
"""Stand-in for Google's sign-in (OAuth 2.0), userinfo and People services.

Google cannot be reached here. The settings app's GoogleServices is pointed at
this stand-in by the system property torrevex.googleRoot (its root URL, e.g.
-Dtorrevex.googleRoot=http://127.0.0.1:18182/); it signs in as the one account
given on the command line and lists the contact names of a UTF-8 file.

It serves only what GoogleServices and its google-api-client calls use:
  GET  /o/oauth2/auth        sends the browser back to the request's
                             redirect_uri with a code it issued and the state
  POST /token                exchanges a code it issued (once, for the same
                             redirect_uri) or a refresh token it issued;
                             anything else gets invalid_grant
  GET  /oauth2/v2/userinfo   the account, verified, for a token it issued
  GET  /v1/people/me/connections
                             the file's names as names[].displayName, pageSize
                             at a time with nextPageToken
A request without a token it issued gets 401.

Usage:
  python3 stubs/google_signin.py --port 18182 --email user@example.com
      --name NAME --contacts names.txt
Binds 127.0.0.1 only. Prints "ready http=P" on stdout once listening; logs each
request to stderr.
"""

import argparse
import http.server
import json
import secrets
import sys
import threading
import urllib.parse
import zlib


def log(msg):
    print("google_signin: " + msg, file=sys.stderr, flush=True)


class SignIn:
    """The codes and tokens issued so far, and what they were issued for."""

    def __init__(self, email, name, contacts):
        self.email = email
        self.name = name
        self.contacts = contacts
        self.lock = threading.Lock()
        self.codes = {}            # code -> redirect_uri
        self.refresh_tokens = set()
        self.access_tokens = set()

    def issue_code(self, redirect_uri):
        code = secrets.token_urlsafe(16)
        with self.lock:
            self.codes[code] = redirect_uri
        return code

    def grant(self, form):
        """Returns the token response for a grant it accepts, else None."""
        with self.lock:
            grant_type = form.get("grant_type")
            if grant_type == "authorization_code":
                redirect_uri = self.codes.pop(form.get("code"), None)
                if redirect_uri is None or redirect_uri != form.get("redirect_uri"):
                    return None
                refresh_token = secrets.token_urlsafe(24)
                self.refresh_tokens.add(refresh_token)
            elif grant_type == "refresh_token" and form.get("refresh_token") in self.refresh_tokens:
                refresh_token = None
            else:
                return None
            access_token = secrets.token_urlsafe(24)
            self.access_tokens.add(access_token)
        reply = {"access_token": access_token, "token_type": "Bearer", "expires_in": 3600}
        if refresh_token:
            reply["refresh_token"] = refresh_token
        return reply

    def authorized(self, header):
        scheme, _, token = (header or "").partition(" ")
        with self.lock:
            return scheme.lower() == "bearer" and token in self.access_tokens


class Handler(http.server.BaseHTTPRequestHandler):
    signin = None

    def log_message(self, fmt, *args):
        log(fmt % args)

    def send_json(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        query = dict(urllib.parse.parse_qsl(url.query))
        if url.path == "/o/oauth2/auth":
            redirect_uri = query.get("redirect_uri")
            if not redirect_uri:
                self.send_json(400, {"error": "invalid_request"})
                return
            back = {"code": self.signin.issue_code(redirect_uri)}
            if "state" in query:
                back["state"] = query["state"]
            self.send_response(302)
            self.send_header("Location", redirect_uri + ("&" if "?" in redirect_uri else "?")
                             + urllib.parse.urlencode(back))
            self.send_header("Content-Length", "0")
            self.end_headers()
        elif url.path not in ("/oauth2/v2/userinfo", "/v1/people/me/connections"):
            self.send_json(404, {"error": "not_found"})
        elif not self.signin.authorized(self.headers.get("Authorization")):
            self.send_json(401, {"error": {"code": 401, "message": "invalid credentials"}})
        elif url.path == "/oauth2/v2/userinfo":
            self.send_json(200, {"id": str(zlib.crc32(self.signin.email.encode("utf-8"))),
                                 "email": self.signin.email, "verified_email": True,
                                 "name": self.signin.name})
        else:
            start = int(query.get("pageToken") or 0)
            size = max(1, int(query.get("pageSize") or 100))
            names = self.signin.contacts[start:start + size]
            page = {"connections": [{"names": [{"displayName": n}]} for n in names],
                    "totalPeople": len(self.signin.contacts)}
            if start + size < len(self.signin.contacts):
                page["nextPageToken"] = str(start + size)
            self.send_json(200, page)

    def do_POST(self):
        if urllib.parse.urlsplit(self.path).path != "/token":
            self.send_json(404, {"error": "not_found"})
            return
        length = int(self.headers.get("Content-Length") or 0)
        form = dict(urllib.parse.parse_qsl(self.rfile.read(length).decode("utf-8")))
        reply = self.signin.grant(form)
        if reply is None:
            self.send_json(400, {"error": "invalid_grant"})
        else:
            self.send_json(200, reply)


def main():
    ap = argparse.ArgumentParser(description=__doc__.split("\n\n")[0])
    ap.add_argument("--port", type=int, default=0, help="HTTP port on 127.0.0.1 (0 = any)")
    ap.add_argument("--email", required=True, help="the account it signs in as")
    ap.add_argument("--name", required=True, help="the account's display name")
    ap.add_argument("--contacts", required=True, help="UTF-8 file of contact names, one a line")
    args = ap.parse_args()
    with open(args.contacts, encoding="utf-8") as f:
        contacts = [line.strip() for line in f if line.strip()]
    Handler.signin = SignIn(args.email, args.name, contacts)
    server = http.server.ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("ready http=%d" % server.server_address[1], flush=True)
    log("signing in as %s, %d contact names" % (args.email, len(contacts)))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
