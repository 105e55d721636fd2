#!/usr/bin/env python3
"""Stand-in for the update feed (https://api.updates.example/api/app/atualizacao).

Serves the newest release (the highest versionCode) of a small JSON file of releases, read anew
on every request. Settings (environment): ENDERECO, PORTA, CERTIFICADO and CHAVE (PEM files),
VERSOES (the releases file).
"""
import json, os, ssl
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

VERSOES = os.environ.get('VERSOES', os.path.join(os.path.dirname(os.path.abspath(__file__)), 'versoes.json'))


class Feed(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path != '/api/app/atualizacao':
            codigo, corpo = 404, {'erro': 'Rota inexistente'}
        else:
            with open(VERSOES, encoding='utf-8') as arquivo:
                versoes = json.load(arquivo)
            codigo, corpo = 200, max(versoes, key=lambda v: v['versionCode'])
        dados = json.dumps(corpo).encode()
        self.send_response(codigo)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(dados)))
        self.end_headers()
        self.wfile.write(dados)


if __name__ == '__main__':
    servidor = ThreadingHTTPServer((os.environ.get('ENDERECO', '127.0.0.3'), int(os.environ.get('PORTA', 443))), Feed)
    contexto = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    contexto.load_cert_chain(os.environ['CERTIFICADO'], os.environ['CHAVE'])
    servidor.socket = contexto.wrap_socket(servidor.socket, server_side=True)
    servidor.serve_forever()
