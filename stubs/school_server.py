#!/usr/bin/env python3
"""Stand-in for the school's web server, which can't be had here.

It serves, from school.json beside it, what the app calls: the account look-ups, the account
check, the notification feeds and the portal pages. The "seen" state of news-feed posts and class
posts lives in memory, from the data file at start.

    python3 stubs/school_server.py PORT      (serves on 127.0.0.1:PORT)
"""
import json
import os
import re
import sys
from urllib.parse import unquote
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'school.json')) as f:
    DATA = json.load(f)

# "accounts" is the main account table; "shstudents" holds the senior-high students, whom only the
# second account form (getuseraccount2) finds.
ALL = DATA['accounts'] + DATA['shstudents']


def find(uid, utype):
    return next((a for a in ALL if a['uid'] == uid and a['type'] == utype), None)


def account_lookup(table, uname, password, utype):
    found = [a for a in table if a['uname'] == uname and a['password'] == password and a['type'] == utype]
    if not found:
        return {'success': 0}
    return {'success': 1, 'account': [{k: a[k] for k in ('uid', 'uname', 'name')} for a in found]}


def validate(uid, utype):
    return {'success': 1 if find(uid, utype) else 0}


def notifications(uid, utype):
    a = find(uid, utype)
    if not a:
        return {'success': 0}
    return {'success': 1, 'messages': a.get('messages', []), 'groupchat': a.get('groupchat', [])}


def nf_count(uid, utype):
    a = find(uid, utype) or {}
    n = a.get('unseenposts', 0)
    return {'nfnotifcount': [{'nfcount': n}] if n > 0 else []}


def nf_seen(uid, utype):
    a = find(uid, utype)
    if a:
        a['unseenposts'] = 0
    return {'success': 1 if a else 0}


def class_notifs(uid, utype):
    a = find(uid, utype) or {}
    return {'classnoti': [c for c in a.get('classes', []) if c['noti'] > 0]}


def class_seen(uid, utype, gid, gcode):
    a = find(uid, utype) or {}
    hits = [c for c in a.get('classes', []) if str(c['gid']) == gid and c['gcode'] == gcode]
    for c in hits:
        c['noti'] = 0
    return {'success': 1 if hits else 0}


S = '([^/]*)'
JSON_ROUTES = [
    ('/json/getuseraccount/' + S + '/' + S + '/' + S, lambda u, p, t: account_lookup(DATA['accounts'], u, p, t)),
    ('/json/getuseraccount2/' + S + '/' + S + '/' + S, lambda u, p, t: account_lookup(DATA['shstudents'], u, p, t)),
    ('/json/validateuseraccount/' + S + '/' + S, validate),
    ('/json/getnotifications/' + S + '/' + S, notifications),
    ('/mobile/json/JSONData/getnfnotifcount/' + S + '/' + S, nf_count),
    ('/mobile/json/JSONData/insertunseenpost/' + S + '/' + S, nf_seen),
    ('/mobile/json/JSONData/getclassnotifmobile/' + S + '/' + S, class_notifs),
    ('/callbacks/elearning_ajax/ProfileCallback/updateclassstatusmobile/' + S + '/' + S + '/' + S + '/' + S, class_seen),
]
PAGES = re.compile(r'/(mobile|mobileemployee|mobileparent)/(index|groupchat|messages|logout)'
                   r'|/mobile/group/\d+|/mobileemployee/class/\d+')


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        path = self.path.split('?')[0]
        for pattern, action in JSON_ROUTES:
            m = re.fullmatch(pattern, path)
            if m:
                return self.answer(200, 'application/json', json.dumps(action(*map(unquote, m.groups()))))
        if PAGES.fullmatch(path):
            return self.answer(200, 'text/html', '<html><body><h1>%s</h1></body></html>' % path)
        self.answer(404, 'text/plain', 'Not found')

    def answer(self, status, ctype, body):
        data = body.encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', ctype + '; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        sys.stderr.write('school_server: %s\n' % (fmt % args))


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler).serve_forever()
