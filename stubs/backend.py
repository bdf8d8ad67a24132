#!/usr/bin/env python3
"""Stand-in for the SDK's backend (the production one can't be had here).

Serves the six endpoints the SDK calls, on loopback only, and keeps what it is sent in memory:
    python3 stubs/backend.py PORT DATA_FILE
DATA_FILE maps each known FAID to its service domain and campaigns (see example/backend-data.json).
GET /state answers with all it holds. Every answer is HTTP 200 with a JSON body: a refusal is
{"success": false}, since the SDK retries a request that gets no JSON answer.
"""
import itertools
import json
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


class Backend:
    def __init__(self, apps):
        self.apps = apps
        self.lock = threading.Lock()
        self.session_ids = itertools.count(1)
        self.sessions = {}   # session id -> {"FAID", "sessionData", "logs"}
        self.profiles = {}   # customer id -> {attribute key: value}
        self.devices = {}    # device id -> token and opt-in flags

    def deployment(self, body):
        faid = body.partition("=")[2] if body.startswith("FAID=") else None
        if faid not in self.apps:
            return {"success": False}
        return {"success": True, "result": {"service_domain": self.apps[faid]["service_domain"]}}

    def session_id(self, data):
        if data.get("FAID") not in self.apps:
            return {"success": False}
        session_id = "session-%d" % next(self.session_ids)
        self.sessions[session_id] = {"FAID": data["FAID"], "sessionData": data.get("sessionData"), "logs": []}
        return {"success": True, "result": {"sessionId": session_id}}

    def logs(self, data):
        sessions = data.get("sessions", [])
        if any(s.get("sessionId") not in self.sessions for s in sessions):
            return {"success": False}
        for s in sessions:
            self.sessions[s["sessionId"]]["logs"].extend(s.get("logs", []))
        return {"success": True}

    def attribute_values(self, data):
        if data.get("api_key") not in self.apps:
            return {"success": False}
        for value in data.get("customer_attribute_values", []):
            profile = self.profiles.setdefault(value["customer_id"], {})
            key, action = value["attribute_key"], value.get("action_type")
            current = profile.get(key)
            members = list(current) if isinstance(current, list) else []
            if action == "ADD":
                if value.get("attribute_value") not in members:
                    members.append(value.get("attribute_value"))
                profile[key] = members
            elif action == "REMOVE":
                profile[key] = [m for m in members if m != value.get("attribute_value")]
            elif action == "DEL":
                profile[key] = []
            elif value.get("attribute_value") == "null":
                profile.pop(key, None)
            else:
                profile[key] = value.get("attribute_value")
        return {"success": True}

    def notification(self, data):
        if data.get("FAID") not in self.apps:
            return {"success": False}
        self.devices[data.get("deviceId")] = {k: data.get(k) for k in
                                              ("FAID", "bundleId", "deviceToken", "acceptAlert", "acceptSound", "acceptBadge")}
        return {"success": True}

    def campaigns(self, query):
        faid = query.get("FAID", [None])[0]
        if faid not in self.apps:
            return {"success": False}
        return {"success": True, "result": self.apps[faid].get("campaigns", {})}

    def state(self):
        return {"apps": self.apps, "sessions": self.sessions, "profiles": self.profiles, "devices": self.devices}


class Handler(BaseHTTPRequestHandler):
    backend = None

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        path = urlparse(self.path).path
        with self.backend.lock:
            if path == "/api/deployment":
                answer = self.backend.deployment(body)
            else:
                try:
                    data = json.loads(body)
                except ValueError:
                    data = None
                handler = {"/api/sessionId": self.backend.session_id, "/api/logs": self.backend.logs,
                           "/api/attribute_values": self.backend.attribute_values,
                           "/api/notification": self.backend.notification}.get(path)
                answer = handler(data) if handler and isinstance(data, dict) else {"success": False}
        self.answer(body, answer)

    def do_GET(self):
        url = urlparse(self.path)
        with self.backend.lock:
            if url.path == "/api/campaigns":
                answer = self.backend.campaigns(parse_qs(url.query))
            elif url.path == "/state":
                answer = self.backend.state()
            else:
                answer = {"success": False}
        self.answer("", answer)

    def answer(self, body, answer):
        text = json.dumps(answer)
        print("%s %s %s -> %s" % (self.command, self.path, body, text), flush=True)
        data = text.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        pass


def main():
    if len(sys.argv) != 3:
        sys.exit("usage: backend.py PORT DATA_FILE")
    with open(sys.argv[2], encoding="utf-8") as data_file:
        Handler.backend = Backend(json.load(data_file))
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("backend stand-in listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
