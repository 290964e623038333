#!/usr/bin/env python3
"""Stand-in for the market's servers, which can't be had here (see README).

Serves, on this machine, the files of stubs/www at the addresses that the app's R.array.market_list,
password and forbiddenArea name: a file is found by the last part of the path, so /market/x and
/mirror/x give the same file. /cityjson stands in for the area service that AreaRestrict calls
(http://pv.sohu.com/cityjson; point that host at 127.0.0.1 with -Djdk.net.hosts.file): it answers in
that service's wrapping with the area that stubs/areas.tsv gives for the caller's address.

Usage: python3 stubs/market_server.py [port]    (port 80 by default, which needs root)
"""
import http.server
import json
import os
import sys

HERE = os.path.dirname(os.path.abspath(__file__))


def area_of(address):
    with open(os.path.join(HERE, 'areas.tsv')) as table:
        for line in table:
            fields = line.rstrip('\n').split('\t')
            if len(fields) == 2 and fields[0] == address:
                return fields[1]
    return ''


class Handler(http.server.SimpleHTTPRequestHandler):
    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory=os.path.join(HERE, 'www'), **kwargs)

    def do_GET(self):
        path = self.path.split('?')[0]
        if path != '/cityjson':
            self.path = '/' + os.path.basename(path)
            return super().do_GET()
        address = self.client_address[0]
        body = ('var returnCitySN = %s;' % json.dumps({'cip': address, 'cname': area_of(address)})).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'text/html')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 80
    http.server.ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
