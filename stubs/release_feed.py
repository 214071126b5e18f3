#!/usr/bin/env python3
"""Stand-in for GitHub's release feed (Updater.feedUrl) for AP Scout runs and tests.

Serves on 127.0.0.1 only:
  GET /latest             the latest-release JSON as GitHub's releases/latest API gives it
                          (tag_name, body, assets[].name / browser_download_url / digest "sha256:<hex>")
  GET /ap-scout-<v>.apk   the release's file: the bytes of stubs/release_feed.apk (or the file named),
                          whose SHA-256 is worked out at start

Start:  python3 stubs/release_feed.py [port=8765] [version=1.1] [apk file]
then point the app at it:  Updater.feedUrl = "http://127.0.0.1:8765/latest"
"""
import hashlib
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
version = sys.argv[2] if len(sys.argv) > 2 else "1.1"
apk_path = sys.argv[3] if len(sys.argv) > 3 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "release_feed.apk")
with open(apk_path, "rb") as f:
    apk = f.read()
apk_name = "ap-scout-%s.apk" % version
base = "http://127.0.0.1:%d" % port
release = {
    "tag_name": "v" + version,
    "name": "AP Scout " + version,
    "body": "AP Scout %s (stand-in release served by stubs/release_feed.py)." % version,
    "assets": [{
        "name": apk_name,
        "content_type": "application/vnd.android.package-archive",
        "size": len(apk),
        "digest": "sha256:" + hashlib.sha256(apk).hexdigest(),
        "browser_download_url": "%s/%s" % (base, apk_name),
    }],
}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path == "/latest":
            self.send(200, "application/json", json.dumps(release).encode())
        elif self.path == "/" + apk_name:
            self.send(200, "application/vnd.android.package-archive", apk)
        else:
            self.send(404, "application/json", b'{"message": "Not Found"}')

    def send(self, code, ctype, data):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
print("release feed on %s/latest: version %s, %s (%d bytes)" % (base, version, apk_name, len(apk)), flush=True)
server.serve_forever()
