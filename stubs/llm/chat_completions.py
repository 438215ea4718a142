#!/usr/bin/env python3
"""Stand-in for an OpenAI-compatible chat-completions endpoint, for LLMService.

POST {base}/chat/completions answers in the shape of the chat completion object. The reply is
computed from the request's messages: when the system prompt or a user message asks for a
"JSON array", it is a JSON array of the sentences of the last user message; otherwise it is the
user messages, joined by newlines, with each sentence's first letter upper-cased.
Usage: python3 chat_completions.py [PORT] (default 8043).
"""
import json
import re
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def text_of(message):
    content = message.get('content') or ''
    if isinstance(content, list):
        content = ' '.join(part.get('text', '') for part in content if isinstance(part, dict))
    return content


def sentences(text):
    return [s.strip() for s in re.split(r'(?<=[.!?])\s+|\n+', text) if s.strip()]


def compute_reply(messages):
    texts = [text_of(m) for m in messages]
    users = [text_of(m) for m in messages if m.get('role') == 'user']
    if any('json array' in t.lower() for t in texts):
        last = users[-1] if users else ''
        return json.dumps([s for s in sentences(last) if 'json array' not in s.lower()])
    return '\n'.join(' '.join(s[:1].upper() + s[1:] for s in sentences(u)) for u in users)


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if not self.path.rstrip('/').endswith('/chat/completions'):
            self.send_error(404)
            return
        request = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))))
        reply = compute_reply(request.get('messages', []))
        body = json.dumps({
            'id': 'chatcmpl-%d' % time.time_ns(),
            'object': 'chat.completion',
            'created': int(time.time()),
            'model': request.get('model') or 'stand-in',
            'choices': [{
                'index': 0,
                'message': {'role': 'assistant', 'content': reply, 'refusal': None},
                'logprobs': None,
                'finish_reason': 'stop',
            }],
            'usage': {'prompt_tokens': 0, 'completion_tokens': 0, 'total_tokens': 0},
        }).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8043
    ThreadingHTTPServer(('localhost', port), Handler).serve_forever()
