#!/usr/bin/env python3
"""Stand-in for an Xtream-style IPTV server.

player_api.php checks the account (user_info.auth 1, or 0 for a wrong password) and answers the
catalogue actions from a small data file; /live|movie|series/user/pass/id.ext serves a short WAV
tone for a stream that the account may see. Every request is logged, one line each.
Settings (environment): ENDERECO, PORTA, DADOS (the data file), REGISTRO (the log file).
"""
import io, json, math, os, struct, wave
from http.server import BaseHTTPRequestHandler
from urllib.parse import parse_qs, unquote, urlsplit

from comum import responder, servir

AQUI = os.path.dirname(os.path.abspath(__file__))
with open(os.environ.get('DADOS', os.path.join(AQUI, 'iptv.json')), encoding='utf-8') as arquivo:
    DADOS = json.load(arquivo)
REGISTRO = os.environ.get('REGISTRO', os.path.join(AQUI, 'estado', 'iptv.log'))


def autenticado(usuario, senha):
    return any(c['usuario'] == usuario and c['senha'] == senha for c in DADOS['contas'])


def sem_temporadas(item):
    return {k: v for k, v in item.items() if k != 'temporadas'}


def tom(ident):
    """Half a second of a mono 8 kHz tone whose pitch depends on the stream."""
    quadros = b''.join(struct.pack('<h', int(8000 * math.sin(2 * math.pi * (220 + 5 * (ident % 100)) * i / 8000)))
                       for i in range(4000))
    saida = io.BytesIO()
    with wave.open(saida, 'wb') as w:
        w.setnchannels(1); w.setsampwidth(2); w.setframerate(8000); w.writeframes(quadros)
    return saida.getvalue()


class Iptv(BaseHTTPRequestHandler):
    def log_message(self, formato, *args):
        with open(REGISTRO, 'a', encoding='utf-8') as log:
            log.write('%s %s\n' % (self.command, self.path))

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path == '/player_api.php':
            return self.api({k: v[0] for k, v in parse_qs(url.query).items()})
        partes = [unquote(p) for p in url.path.split('/')[1:]]
        if len(partes) == 4 and partes[0] in ('live', 'movie', 'series') and autenticado(partes[1], partes[2]):
            ident, _, _ = partes[3].partition('.')
            if ident in self.streams(partes[0]):
                return responder(self, 200, tom(int(ident)), 'audio/wav')
        responder(self, 404, {'erro': 'Não encontrado'})

    def streams(self, caminho):
        if caminho == 'series':
            return {str(e['id']) for s in DADOS['series']['itens'] for l in s['temporadas'].values() for e in l}
        return {str(i['stream_id']) for i in DADOS['live' if caminho == 'live' else 'vod']['itens']}

    def api(self, q):
        usuario, senha = q.get('username', ''), q.get('password', '')
        if not autenticado(usuario, senha):
            return responder(self, 200, {'user_info': {'auth': 0}})
        acao = q.get('action', '')
        if not acao:
            return responder(self, 200, {'user_info': {'auth': 1, 'username': usuario, 'status': 'Active'},
                                        'server_info': {'url': self.headers.get('Host', '')}})
        if acao == 'get_series_info':
            serie = next((s for s in DADOS['series']['itens'] if str(s['series_id']) == q.get('series_id')), None)
            if serie is None:
                return responder(self, 200, {'info': {}, 'episodes': {}})
            return responder(self, 200, {'info': sem_temporadas(serie), 'episodes': serie['temporadas']})
        tipo, _, pedido = ('series_streams' if acao == 'get_series' else acao.removeprefix('get_')).partition('_')
        if tipo not in ('live', 'vod', 'series') or pedido not in ('categories', 'streams'):
            return responder(self, 200, [])
        secao = DADOS[tipo]
        if pedido == 'categories':
            return responder(self, 200, secao['categorias'])
        categoria = q.get('category_id')
        itens = [sem_temporadas(i) for i in secao['itens'] if not categoria or i['category_id'] == categoria]
        responder(self, 200, itens)


if __name__ == '__main__':
    servir(Iptv, '127.0.0.1', 8089, https=False)
