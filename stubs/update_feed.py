#!/usr/bin/env python3
"""Stand-in for the update feed (https://api.updates.example/api/app/atualizacao).

Serves the newest release (the highest versionCode) of a small JSON file of releases, read anew
on every request. Settings (environment): those of comum.py, VERSOES (the releases file).
"""
import json, os
from http.server import BaseHTTPRequestHandler

from comum import responder, servir

VERSOES = os.environ.get('VERSOES', os.path.join(os.path.dirname(os.path.abspath(__file__)), 'versoes.json'))


class Feed(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path != '/api/app/atualizacao':
            return responder(self, 404, {'erro': 'Rota inexistente'})
        with open(VERSOES, encoding='utf-8') as arquivo:
            versoes = json.load(arquivo)
        responder(self, 200, max(versoes, key=lambda v: v['versionCode']))


if __name__ == '__main__':
    servir(Feed, '127.0.0.3', 443)
