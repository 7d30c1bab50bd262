#!/usr/bin/env python3
"""Stand-in for the program's weather and content server (YoServer.url) and replacement for the
comments server (CommentoWebClient.baseUrl, under /api/), one local process on Python's standard
library. It serves the data files in data/: stations, places (and which one this machine's IP
address is in), the landscape showcase, landscape files and sprite trees. Weather is worked out
per place or station from its climate in the data files, the time and the provider.

    python3 stubs/server/server.py [--port 8080]
"""
import argparse
import base64
import hashlib
import html
import json
import math
import os
import random
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data')


def load(name):
    with open(os.path.join(DATA, name), encoding='utf-8') as f:
        return json.load(f)


PLACES = load('places.json')
STATIONS = load('stations.json')['stations']
CLOUDS = ['clear', 'fair', 'partlyCloudy', 'mostlyCloudy', 'overcast']


def gmt(t):
    return time.strftime('%Y-%m-%dT%H:%M:%SZ', time.gmtime(t))


def distance_km(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lon2 - lon1) / 2) ** 2
    return 6371 * 2 * math.asin(math.sqrt(a))


def nearest(lat, lon):
    """The place or station nearest to lat/lon: its climate stands for an unknown spot."""
    return min(PLACES['places'] + STATIONS, key=lambda p: distance_km(lat, lon, p['latitude'], p['longitude']))


def find_spot(location_id, station_id):
    """The station, else the place, else a "lat,lon" id (with the nearest climate); None if unknown."""
    for s in STATIONS:
        if station_id and s['id'].lower() == station_id.lower():
            return s
    for p in PLACES['places']:
        if p['id'] == location_id:
            return p
    try:
        lat, lon = (float(v) for v in location_id.split(','))
    except ValueError:
        return None
    return dict(nearest(lat, lon), id=location_id, latitude=lat, longitude=lon)


def weather_at(spot, provider, t):
    """The weather of a spot at time t: the climate's mean shifted by season and hour, the sky,
    precipitation and wind drawn from a generator seeded by spot, provider and the 3-hour slot."""
    slot = int(t // 10800)
    rnd = random.Random(hashlib.md5(('%s|%s|%d' % (spot['id'], provider, slot)).encode()).hexdigest())
    lat, wet = spot['latitude'], spot.get('wet', 0.4)
    day = time.gmtime(t).tm_yday
    season = -math.cos(2 * math.pi * (day - 15) / 365) * min(abs(lat) / 60, 1) * 10 * (1 if lat >= 0 else -1)
    local_hour = (t / 3600 + spot['longitude'] / 15) % 24
    temperature = spot.get('temperature', 10) + season + 4 * math.sin(2 * math.pi * (local_hour - 9) / 24) + rnd.uniform(-2, 2)
    cover = min(4, int(rnd.random() * (wet + 0.6) * 5))
    sky = {'clouds': CLOUDS[cover], 'precipitation': {'value': 0}, 'thunderstorm': False}
    if cover >= 3 and rnd.random() < wet * 1.5:
        intensity = rnd.choice(['light', 'light', 'regular', 'heavy'])
        sky['precipitation'] = {'mode': 'snow' if temperature < 0 else 'rain', 'intensity': intensity,
                                'value': {'light': 0.5, 'regular': 2.0, 'heavy': 8.0}[intensity]}
        sky['thunderstorm'] = intensity == 'heavy' and temperature > 12
    visibility = 10000 if 'mode' not in sky['precipitation'] else (1500 if temperature < 0 else 4000)
    return {'temperature': {'value': round(temperature, 1)}, 'sky': sky,
            'wind': {'speed': {'value': round(1 + rnd.random() * wet * 14, 1)}, 'direction': {'value': rnd.randrange(0, 360, 10)}},
            'visibility': {'value': visibility}}


def weather(q):
    spot = find_spot(q.get('location', ''), q.get('station'))
    if spot is None:
        return 404, {'result': 'failure', 'error': 'Unknown location ' + q.get('location', '')}
    provider = q.get('current_provider') or q.get('forecast_provider') or 'default'
    now = time.time()
    current = weather_at(spot, provider, now)
    current.update({'observationTime': {'value': gmt(now // 1800 * 1800)}, 'downloadTime': gmt(now),
                    'updateTime': {'value': gmt(now // 600 * 600)}})
    start = now // 10800 * 10800
    intervals = [dict(weather_at(spot, provider, start + i * 10800), start=gmt(start + i * 10800),
                      finish=gmt(start + (i + 1) * 10800)) for i in range(8)]
    forecast = {'downloadTime': gmt(now), 'updateTime': {'value': gmt(start)},
                'intervals': {'finish': gmt(start + 8 * 10800), 'interval': intervals}}
    return 200, {'weather': current, 'forecast': forecast}


def station_list(q):
    """The stations within 300 km of lat/lon, nearest first; "premium" marks the premium ones."""
    lat, lon = float(q['lat']), float(q['lon'])
    near = sorted((round(distance_km(lat, lon, s['latitude'], s['longitude']), 1), s) for s in STATIONS)
    keys = ('id', 'name', 'type', 'provider', 'latitude', 'longitude', 'premium')
    return 200, {'station': [dict({k: s[k] for k in keys}, distance=d) for d, s in near if d <= 300]}


def ip_location(q):
    """The place data/places.json names as this machine's ("ipLocation")."""
    place = next(p for p in PLACES['places'] if p['id'] == PLACES['ipLocation'])
    keys = ('id', 'name', 'latitude', 'longitude', 'timeZone', 'countryCode')
    return 200, {'location': {k: place[k] for k in keys}}


REQUESTS = {'weather': weather, 'station_list': station_list, 'ip_location': ip_location}


def showcase(q):
    """data/showcase.json, or only its version with version_only=true."""
    body = load('showcase.json')
    return 200, {'versionTimestamp': body['versionTimestamp']} if q.get('version_only') == 'true' else body


class Comments:
    """The comments server's work, in memory: commenter tokens, commenters signed in by their id
    token's claims, and comments by page path."""

    def __init__(self):
        self.lock = threading.Lock()
        self.tokens = {}      # commenter token -> commenter hex, None until signed in
        self.commenters = {}  # commenter hex -> {commenterHex, name, photo, email}
        self.comments = []    # dicts of the Comment fields and path

    def commenter(self, body):
        return self.commenters.get(self.tokens.get(body.get('commenterToken')))

    def public(self, hexes):
        return {h: {k: self.commenters[h][k] for k in ('commenterHex', 'name', 'photo')} for h in hexes}

    def listing(self, found):
        found = [{k: v for k, v in c.items() if k != 'path'} for c in found]
        return 200, {'success': True, 'comments': found, 'commenters': self.public({c['commenterHex'] for c in found})}

    def get(self, name, q):
        if name == 'commenter/token/new':
            token = secrets.token_hex(32)
            self.tokens[token] = None
            return 200, {'success': True, 'commenterToken': token}
        if name in ('oauth/google/token', 'oauth/huawei/token'):
            return self.sign_in(q.get('commenterToken'), q.get('token', ''))
        return None

    def sign_in(self, token, id_token):
        """Binds the commenter token to the commenter its id token names (a JWT: header.payload.signature,
        the payload base64url JSON with sub, email, name, picture)."""
        if token not in self.tokens:
            return 400, {'success': False, 'message': 'Invalid commenter token'}
        try:
            payload = id_token.split('.')[1]
            claims = json.loads(base64.urlsafe_b64decode(payload + '=' * (-len(payload) % 4)))
        except (IndexError, ValueError):
            return 400, {'success': False, 'message': 'Invalid id token'}
        key = claims.get('email') or claims.get('sub')
        if not key:
            return 400, {'success': False, 'message': 'No email in id token'}
        found = next((c for c in self.commenters.values() if c['email'] == key), None)
        if found is None:
            found = {'commenterHex': secrets.token_hex(32), 'email': key,
                     'name': claims.get('name') or key.split('@')[0], 'photo': claims.get('picture') or ''}
            self.commenters[found['commenterHex']] = found
        self.tokens[token] = found['commenterHex']
        return 200, {'success': True}

    def post(self, name, body):
        me = self.commenter(body)
        if name == 'commenter/self':
            return 200, {'success': me is not None, 'commenter': me and self.public([me['commenterHex']])[me['commenterHex']]}
        if name == 'comment/context':
            by_hex = {c['commentHex']: c for c in self.comments}
            found = by_hex.get(body.get('commentHex'))
            if found is None:
                return 200, {'success': False, 'comments': []}
            chain = [found]
            while chain[0]['parentHex'] in by_hex:
                chain.insert(0, by_hex[chain[0]['parentHex']])
            replies = [c for c in self.comments if c['parentHex'] == found['commentHex'] and not c['deleted']]
            return self.listing(chain + replies)
        if name == 'comment/list':
            roots = [c for c in self.comments if c['path'] == body.get('path') and c['parentHex'] == 'root' and not c['deleted']]
            if body.get('sort', 'newest') != 'oldest':  # stored in posting order
                roots.reverse()
            page, per_page = body.get('page', 0), body.get('perPage') or len(roots)
            return self.listing(roots[page * per_page:(page + 1) * per_page])
        if name == 'comment/subtree':
            hexes, found = {body.get('parentHex')}, []
            for c in self.comments:  # in posting order, so a reply comes after its parent
                if c['path'] == body.get('path') and c['parentHex'] in hexes and not c['deleted']:
                    hexes.add(c['commentHex'])
                    found.append(c)
            return self.listing(found)
        if name not in ('comment/new', 'comment/delete', 'commenter/name/update'):
            return None
        if me is None:
            return 200, {'success': False, 'message': 'Not signed in'}
        if name == 'comment/new':
            text = body.get('markdown', '').strip()
            parent = body.get('parentHex') or 'root'
            if not text or (parent != 'root' and not any(c['commentHex'] == parent for c in self.comments)):
                return 200, {'success': False, 'message': 'Empty comment or unknown parent'}
            comment = {'commentHex': secrets.token_hex(32), 'commenterHex': me['commenterHex'], 'parentHex': parent,
                       'html': '<p>%s</p>' % html.escape(text).replace('\n', '<br>'), 'creationDate': gmt(time.time()),
                       'deleted': False, 'path': body.get('path', '')}
            self.comments.append(comment)
            return 200, {'success': True, 'commentHex': comment['commentHex'], 'state': 'approved'}
        if name == 'comment/delete':
            found = next((c for c in self.comments if c['commentHex'] == body.get('commentHex')), None)
            if found is None or found['commenterHex'] != me['commenterHex']:
                return 200, {'success': False, 'message': 'Not your comment'}
            found['deleted'] = True
            return 200, {'success': True}
        if not body.get('name', '').strip():  # commenter/name/update
            return 200, {'success': False, 'message': 'Empty name'}
        me['name'] = body['name'].strip()
        return 200, {'success': True}


COMMENTS = Comments()


TYPES = {'.jpg': 'image/jpeg', '.png': 'image/png', '.json': 'application/json', '.zip': 'application/zip'}


def data_file(path):
    """The file under data/ at the path (landscape/<shortId>/photo.jpg, ...), or None."""
    name = os.path.normpath(os.path.join(DATA, path.lstrip('/')))
    if not name.startswith(DATA + os.sep) or not os.path.isfile(name):
        return None
    with open(name, 'rb') as f:
        return 200, f.read(), TYPES.get(os.path.splitext(name)[1], 'application/octet-stream')


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def send(self, code, body, content_type='application/json'):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(code)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        try:
            if url.path == '/' and q.get('request') in REQUESTS:
                return self.send(*REQUESTS[q['request']](q))
            if url.path == '/showcase':
                return self.send(*showcase(q))
            if url.path.startswith('/api/'):
                with COMMENTS.lock:
                    found = COMMENTS.get(url.path[5:], q)
            else:
                found = data_file(url.path)
            if found:
                return self.send(*found)
            self.send(404, {'result': 'failure', 'error': 'Not found: ' + url.path})
        except (KeyError, ValueError) as e:
            self.send(400, {'result': 'failure', 'error': 'Bad request: %r' % e})

    def do_POST(self):
        path = urlsplit(self.path).path
        try:
            body = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
            with COMMENTS.lock:
                found = COMMENTS.post(path[5:], body) if path.startswith('/api/') and isinstance(body, dict) else None
            self.send(*found) if found else self.send(404, {'success': False, 'message': 'Not found: ' + path})
        except ValueError as e:
            self.send(400, {'success': False, 'message': 'Bad request: %r' % e})


def main():
    parser = argparse.ArgumentParser(description=__doc__.split('\n\n')[0])
    parser.add_argument('--port', type=int, default=8080)
    port = parser.parse_args().port
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('serving on http://127.0.0.1:%d/ (data: %s)' % (port, DATA), flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
