#!/usr/bin/env python3
"""Stand-in for a UniFi console and the Cisco Meraki dashboard API (Controller.UniFi / Controller.Meraki)
for AP Scout runs and tests. One small made-up site, read from stubs/controller-site.json.

Serves on 127.0.0.1 only, answering each request the way Controller.kt makes it:
  UniFi (a UniFi OS console; the app's controller address is http://127.0.0.1:<port>)
    POST /api/auth/login                      checks username / password; sets the TOKEN session cookie, else 401
    GET  /proxy/network/api/self/sites        the sites (401 without a session)
    GET  /proxy/network/api/s/<site>/<path>   stat/device, rest/networkconf, rest/wlanconf, and the client
                                              list at the path Controller.UniFi asks for it (the site's root)
  Meraki (Controller.Meraki.api = "http://127.0.0.1:<port>/api/v1"; the API key header is checked, else 401)
    GET /api/v1/organizations, /organizations/<org>/networks, /organizations/<org>/devices/statuses,
        /networks/<net>/devices | floorPlans | wireless/ssids | appliance/vlans | clients,
        /devices/<serial>/wireless/status, /devices/<serial>
Every request is logged to stderr.

Start:  python3 stubs/controller.py [port=8766] [data file=stubs/controller-site.json]
"""
import json
import os
import secrets
import sys
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

port = int(sys.argv[1]) if len(sys.argv) > 1 else 8766
path = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "controller-site.json")
with open(path, encoding="utf-8") as f:
    data = json.load(f)
U, M = data["unifi"], data["meraki"]
sessions = set()
# UniFi paths under /api/s/<site>/ -> the site's list in the data file
UNIFI_LISTS = {"stat/device": "devices", "rest/networkconf": "networks", "rest/wlanconf": "wlans", "": "clients"}
DEVICE_ONLY = ("status", "wireless", "ports")   # kept in the data file for the per-device answers


def without(o, keys):
    return {k: v for k, v in o.items() if k not in keys}


def networks():
    return {n[""]: (org, n) for org in M["organizations"] for n in org["networks"]}


def devices():
    return {d["serial"]: d for _, n in networks().values() for d in n["devices"]}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, obj, cookie=None):
        body = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        if cookie:
            self.send_header("Set-Cookie", cookie)
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        n = int(self.headers.get("Content-Length") or 0)
        body = json.loads(self.rfile.read(n) or b"{}")
        if self.path != "/api/auth/login":
            return self.answer(404, {"error": "not found"})
        if body.get("username") != U["username"] or body.get("password") != U["password"]:
            return self.answer(401, {"code": "AUTHENTICATION_FAILED_INVALID_CREDENTIALS", "message": "Invalid username or password"})
        token = secrets.token_hex(16)
        sessions.add(token)
        self.answer(200, {"username": U["username"]}, "TOKEN=%s; path=/; samesite=strict; httponly" % token)

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path.startswith("/proxy/network/"):
            return self.unifi(url.path[len("/proxy/network/"):])
        if url.path.startswith("/api/v1/"):
            return self.meraki(url.path[len("/api/v1/"):].split("/"), parse_qs(url.query))
        self.answer(404, {"error": "not found"})

    def unifi(self, p):
        token = SimpleCookie(self.headers.get("Cookie", "")).get("TOKEN")
        if token is None or token.value not in sessions:
            return self.answer(401, {"meta": {"rc": "error", "msg": "api.err.LoginRequired"}, "data": []})
        if p == "api/self/sites":
            return self.answer(200, {"meta": {"rc": "ok"}, "data": [without(s, ("data",)) for s in U["sites"]]})
        parts = p.split("/", 3)
        site = next((s for s in U["sites"] if len(parts) == 4 and s["name"] == parts[2]), None)
        if parts[:2] != ["api", "s"] or site is None or parts[3] not in UNIFI_LISTS:
            return self.answer(404, {"meta": {"rc": "error", "msg": "api.err.NotFound"}, "data": []})
        self.answer(200, {"meta": {"rc": "ok"}, "data": site["data"][UNIFI_LISTS[parts[3]]]})

    def meraki(self, p, query):
        key = self.headers.get("X-Cisco-Meraki-API-Key") or self.headers.get("Authorization", "").removeprefix("Bearer ")
        if key != M["api_key"]:
            return self.answer(401, {"errors": ["Invalid API key"]})
        nets, devs = networks(), devices()
        if p == ["organizations"]:
            return self.answer(200, [without(o, ("networks",)) for o in M["organizations"]])
        if len(p) >= 3 and p[0] == "organizations":
            org = next((o for o in M["organizations"] if o[""] == p[1]), None)
            if org and p[2:] == ["networks"]:
                return self.answer(200, [{"": n[""], "name": n["name"]} for n in org["networks"]])
            if org and p[2:] == ["devices", "statuses"]:
                ids = query.get("networkIds[]", [n[""] for n in org["networks"]])
                return self.answer(200, [{"serial": d["serial"], "name": d["name"], "status": d["status"], "networkId": n[""]}
                                         for n in org["networks"] if n[""] in ids for d in n["devices"]])
        if len(p) >= 3 and p[0] == "networks" and p[1] in nets:
            n = nets[p[1]][1]
            lists = {"devices": [without(d, DEVICE_ONLY) for d in n["devices"]], "floorPlans": n["floorPlans"],
                     "wireless/ssids": n["ssids"], "appliance/vlans": n["vlans"], "clients": n["clients"]}
            if "/".join(p[2:]) in lists:
                return self.answer(200, lists["/".join(p[2:])])
        if len(p) >= 2 and p[0] == "devices" and p[1] in devs:
            d = devs[p[1]]
            if p[2:] == ["wireless", "status"]:
                return self.answer(200, d["wireless"])
            if p[2:] == []:
                return self.answer(200, without(d, ("status", "wireless")))
        self.answer(404, {"errors": ["Not found"]})


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
