#!/usr/bin/env python3
"""Stand-in for the conversion-report service behind shortlink.conversion_report.url.

Answers every POST with 200 and keeps each JSON body it receives: GET on any path returns
them all as a JSON array, oldest first, and each is also appended to received.jsonl beside
this file. Usage: python3 receiver.py [PORT] (default 8042).
"""
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOG = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'received.jsonl')
received = []
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = body.encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get('Content-Length', 0))).decode()
        try:
            body = json.loads(raw)
        except ValueError:
            self.reply(400, '{"error":"body is not JSON"}')
            return
        with lock:
            received.append(body)
            with open(LOG, 'a') as f:
                f.write(json.dumps(body) + '\n')
        self.reply(200, '{"status":"ok"}')

    def do_GET(self):
        with lock:
            self.reply(200, json.dumps(received))


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8042
    ThreadingHTTPServer(('localhost', port), Handler).serve_forever()
