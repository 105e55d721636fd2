"""Shared by the stand-ins: a reply, and a server on the address and port that the environment
(ENDERECO, PORTA) or the stand-in gives, with TLS from the PEM files CERTIFICADO and CHAVE."""
import json, os, ssl
from http.server import ThreadingHTTPServer


def responder(pedido, codigo, corpo, tipo='application/json; charset=utf-8'):
    if not isinstance(corpo, bytes):
        corpo = json.dumps(corpo).encode()
    pedido.send_response(codigo)
    pedido.send_header('Content-Type', tipo)
    pedido.send_header('Content-Length', str(len(corpo)))
    pedido.end_headers()
    pedido.wfile.write(corpo)


def servir(tratador, endereco, porta, https=True):
    servidor = ThreadingHTTPServer((os.environ.get('ENDERECO', endereco), int(os.environ.get('PORTA', porta))), tratador)
    if https:
        contexto = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        contexto.load_cert_chain(os.environ['CERTIFICADO'], os.environ['CHAVE'])
        servidor.socket = contexto.wrap_socket(servidor.socket, server_side=True)
    servidor.serve_forever()
