#!/usr/bin/env python3
"""Stand-in for the free-trial backend (https://api.trial-service.example/api/cliente/teste-gratis).

One trial per device id: POST /iniciar hands out a token with the seconds left, a device that has
had its trial gets 403 TESTE_ENCERRADO; GET /me counts the token's time down; GET /acesso hands out
the IPTV stand-in's test account and server list. Settings (environment): those of comum.py,
TESTE_SEGUNDOS (the trial's length, 12 hours by default), WHATSAPP (the sales contact),
IPTV_USUARIO, IPTV_SENHA and IPTV_SERVIDORES (comma-separated).
"""
import json, os, secrets, threading, time
from http.server import BaseHTTPRequestHandler

from comum import responder, servir

PREFIXO = '/api/cliente/teste-gratis'
DURACAO = int(os.environ.get('TESTE_SEGUNDOS', 12 * 60 * 60))
WHATSAPP = os.environ.get('WHATSAPP', '5511987654321')
trava = threading.Lock()
usados = set()  # dispositivoId of every trial handed out
fins = {}  # token -> monotonic end


class Backend(BaseHTTPRequestHandler):
    def encerrado(self, erro):
        responder(self, 403, {'codigo': 'TESTE_ENCERRADO', 'whatsapp': WHATSAPP, 'erro': erro})

    def restantes(self):
        """Seconds left of the bearer token's trial, or None for an unknown or ended one."""
        token = self.headers.get('Authorization', '').removeprefix('Bearer ')
        with trava:
            fim = fins.get(token)
        segundos = int(fim - time.monotonic()) if fim else 0
        return segundos if segundos > 0 else None

    def do_POST(self):
        if self.path != PREFIXO + '/iniciar':
            return responder(self, 404, {'erro': 'Rota inexistente'})
        try:
            corpo = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
            dispositivo = str(corpo['dispositivoId'])
        except (ValueError, KeyError):
            return responder(self, 400, {'erro': 'dispositivoId ausente'})
        with trava:
            if dispositivo in usados:
                return self.encerrado('O teste grátis deste aparelho já foi utilizado.')
            token = secrets.token_hex(16)
            usados.add(dispositivo)
            fins[token] = time.monotonic() + DURACAO
        responder(self, 200, {'token': token, 'whatsapp': WHATSAPP, 'restantesSegundos': DURACAO})

    def do_GET(self):
        if self.path not in (PREFIXO + '/me', PREFIXO + '/acesso'):
            return responder(self, 404, {'erro': 'Rota inexistente'})
        segundos = self.restantes()
        if segundos is None:
            return self.encerrado('Seu teste grátis terminou.')
        if self.path.endswith('/me'):
            return responder(self, 200, {'restantesSegundos': segundos})
        responder(self, 200, {
            'usuario': os.environ.get('IPTV_USUARIO', 'teste'),
            'senha': os.environ.get('IPTV_SENHA', 'teste123'),
            'servidores': os.environ.get('IPTV_SERVIDORES', 'http://127.0.0.1:8089').split(','),
        })


if __name__ == '__main__':
    servir(Backend, '127.0.0.2', 443)
