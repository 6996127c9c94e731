#!/usr/bin/env python3
"""Stand-in for the site server that the app talks to (not the real one): serves on 127.0.0.1
what the app calls, computed from a data file that a tester edits (sites with their incidents
and contacts, devices by identity, the update APK). The file is read again on every request and
what the app changes is written back, so approving a device is setting "approved" in the file.
Scans and incident reports are appended to the log file given (default: the data file + .log).

    python3 stubs/site_server.py PORT [DATA_FILE] [LOG_FILE]
"""
import hashlib
import json
import os
import re
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = int(sys.argv[1])
DATA = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), "site.json")
LOG = sys.argv[3] if len(sys.argv) > 3 else DATA + ".log"
LOCK = threading.Lock()

PAGE = """<html><body><h1>%s</h1><p>%s</p>
<script>AndroidCurrentSite.updateCurrentSite(%s);</script></body></html>"""


def load():
    with open(DATA) as f:
        return json.load(f)


def save(data):
    with open(DATA, "w") as f:
        json.dump(data, f, indent=2)


def log(line):
    with open(LOG, "a") as f:
        f.write(line + "\n")


def device_sites(data, device):
    return [s for s in data["sites"] if s["site_id"] in device.get("sites", [])]


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body, ctype="application/json", headers=()):
        raw = body if isinstance(body, bytes) else (json.dumps(body) if ctype == "application/json" else body).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(raw)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(raw)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(length) or b"{}")

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        path = self.path.split("?")[0]
        data = load()
        devices = data["devices"]
        m = re.fullmatch(r"/devices/getinfo/([^/]+)", path)
        if m:
            device = devices.get(m.group(1))
            if device is None:
                return self.reply(200, {"error": "Device not found."})
            if not device.get("approved"):
                return self.reply(200, {"devices": [], "error": "Device not approved."})
            return self.reply(200, {"devices": [
                {"device_id": device["id"], "site": s["site_name"], "device_name": device["device_name"],
                 "bio_status": device["bio_status"]} for s in device_sites(data, device)]})
        m = re.fullmatch(r"/devices/getincidents/([^/]+)", path)
        if m:
            device = devices.get(m.group(1))
            if device is None or not device.get("approved"):
                return self.reply(200, {"sites": []})
            return self.reply(200, {"sites": device_sites(data, device)})
        m = re.fullmatch(r"/checkin/(\d+)/(on|off)/([^/]+)/([-\d.]+)_([-\d.]+)", path)
        if m:
            site = next((s for s in data["sites"] if s["site_id"] == int(m.group(1))), None)
            if site is None:
                return self.reply(404, "Unknown site", "text/plain")
            on = m.group(2) == "on"
            with LOCK:
                log("scan %s %s-duty site=%s at %s,%s %s" % (m.group(3), m.group(2), site["site_name"],
                                                            m.group(4), m.group(5), self.path.partition("?")[2]))
            status = {"is_on_duty": on, "site_name": site["site_name"], "site_id": site["site_id"]}
            title = ("On duty at " if on else "Off duty at ") + site["site_name"]
            return self.reply(200, PAGE % (title, "Checked in.", json.dumps(json.dumps(status))), "text/html")
        if path == "/update/app.apk":
            with open(os.path.join(os.path.dirname(DATA), data["apk"]), "rb") as f:
                apk = f.read()
            etag = '"%s-%x"' % (hashlib.sha256(apk).hexdigest()[:16], len(apk))
            return self.reply(200, apk, "application/vnd.android.package-archive", [("ETag", etag)])
        self.reply(404, {"error": "Not found."})

    def do_POST(self):
        body = self.body()
        with LOCK:
            data = load()
            devices = data["devices"]
            if self.path == "/api/devices/pending":
                device = devices.get(body.get("identify"))
                if device is not None:
                    error = "Device already approved." if device.get("approved") else "Device registered but not approved yet."
                    return self.reply(200, {"result": "already_exists", "error": error})
                devices[body["identify"]] = {
                    "id": max([d["id"] for d in devices.values()] + [0]) + 1,
                    "device_model": body.get("device_model"), "device_name": body.get("device_model"),
                    "approved": False, "bio_status": 1 if body.get("bio_status") else 0, "sites": []}
                save(data)
                return self.reply(200, {"result": "okay"})
            if self.path == "/api/devices/reportincident":
                device = devices.get(body.get("imei"))
                if device is None or not device.get("approved"):
                    return self.reply(403, {"error": "Device not approved."})
                log("report " + json.dumps(body, sort_keys=True))
                return self.reply(200, {"result": "okay"})
        self.reply(404, {"error": "Not found."})

    def do_PATCH(self):
        m = re.fullmatch(r"/api/devices/([^/]+)", self.path)
        body = self.body()
        with LOCK:
            data = load()
            device = data["devices"].get(m.group(1)) if m else None
            if device is None:
                return self.reply(404, {"error": "Device not found."})
            device["bio_status"] = int(body["bio_status"])
            save(data)
        self.reply(200, {"result": "okay"})


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
