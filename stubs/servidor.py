#!/usr/bin/env python3
"""Stand-in del servidor de la app (no es el servidor real), para pruebas y corridas locales.

Escucha solo en 127.0.0.1 y guarda todo en memoria. Sirve /licencia/version.json desde el
archivo version.json de esta carpeta (o el que se le indique) y hace de verdad el trabajo de
registro.php, asociar.php, sincronizar.php y pagos.php: tokens, firmas HMAC-SHA256, codigos,
parejas padre-hijo y pagos. licencia.php siempre rechaza la clave.

Uso: python3 stubs/servidor.py [puerto] [archivo_version]
"""
import hashlib
import hmac
import json
import os
import random
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

CARPETA = "/licencia/"
VIGENCIA_CODIGO = 600  # segundos

candado = threading.Lock()
equipos = {}   # id -> {"token", "negocio", "telefono", ...}
codigos = {}   # codigo -> (id, vence)
ofertas = {}   # id -> (id del otro, soy_padre, telefono)
padre_de = {}  # id del hijo -> id del padre
pagos = {}     # id del padre -> {consecutivo: pago}
versiones = {} # id -> version de configuracion


def registro(d):
    eq = d.get("id", "")
    if not eq:
        return {"ok": False, "error": "Falta el id del equipo"}
    datos = equipos.setdefault(eq, {"token": secrets.token_hex(16)})
    for k in ("negocio", "telefono", "responsable", "ciudad"):
        datos[k] = d.get(k, "")
    return {"ok": True, "token": datos["token"]}


def telefono(eq):
    oferta = ofertas.get(eq)
    return (oferta[2] if oferta and oferta[2] else "") or equipos[eq].get("telefono", "")


def asociar(eq, d):
    accion = d.get("accion")
    if accion == "codigo":
        codigo = "%06d" % random.randrange(1000000)
        codigos[codigo] = (eq, time.time() + VIGENCIA_CODIGO)
        return {"ok": True, "codigo": codigo, "segundos": VIGENCIA_CODIGO}
    if accion == "proponer":
        otro, vence = codigos.get(str(d.get("codigo", "")), (None, 0))
        if otro is None or vence < time.time():
            return {"ok": False, "error": "Codigo desconocido o vencido"}
        if otro == eq:
            return {"ok": False, "error": "Ese codigo es de este mismo equipo"}
        soy_padre = bool(d.get("soy_padre"))
        padre, hijo = (eq, otro) if soy_padre else (otro, eq)
        if padre_de.get(hijo) == padre:
            return {"ok": True, "estado": "ya_asociados"}
        ofertas[eq] = (otro, soy_padre, d.get("telefono", ""))
        suya = ofertas.get(otro)
        if suya and suya[0] == eq and suya[1] != soy_padre:
            padre_de[hijo] = padre
            return {"ok": True, "estado": "asociados", "telefono": telefono(otro)}
        return {"ok": True, "estado": "pendiente"}
    if accion == "estado":
        hijos = [h for h, p in padre_de.items() if p == eq]
        rol = "padre" if hijos else ("hijo" if eq in padre_de else "")
        return {"ok": True, "rol": rol,
                "telefono_padre": telefono(padre_de[eq]) if eq in padre_de else "",
                "hijos": [{"id": h, "negocio": equipos[h].get("negocio", ""),
                           "telefono": telefono(h), "vence": None} for h in hijos]}
    if accion == "desasociar":
        hijo = d.get("hijo", "")
        if padre_de.get(hijo) != eq:
            return {"ok": False, "error": "Ese equipo no es hijo de este"}
        del padre_de[hijo]
        return {"ok": True}
    return {"ok": False, "error": "Accion desconocida"}


def sincronizar(eq, d):
    guardados = pagos.setdefault(eq, {})
    for p in d.get("pagos", []):
        guardados[int(p.get("consecutivo", 0))] = p
    if d.get("cambios_locales"):
        versiones[eq] = max(versiones.get(eq, 0), int(d.get("version_config", 0))) + 1
    return {"ok": True, "version_config": versiones.get(eq, int(d.get("version_config", 0)))}


def pagos_pendientes(eq, d):
    padre = padre_de.get(eq)
    if padre is None:
        return {"ok": False, "error": "Este equipo no tiene padre"}
    desde = int(d.get("desde", 0))
    lista = [pagos.get(padre, {})[c] for c in sorted(pagos.get(padre, {})) if c > desde]
    return {"ok": True, "pagos": [{k: p.get(k) for k in ("consecutivo", "monto", "pagador", "fecha")}
                                  for p in lista]}


FIRMADOS = {
    "asociar.php": asociar,
    "sincronizar.php": sincronizar,
    "pagos.php": pagos_pendientes,
    "licencia.php": lambda eq, d: {"ok": False, "error": "Clave de licencia no valida para este equipo"},
}


class Manejador(BaseHTTPRequestHandler):
    archivo_version = os.path.join(os.path.dirname(os.path.abspath(__file__)), "version.json")

    def responder(self, codigo, cuerpo):
        datos = cuerpo if isinstance(cuerpo, bytes) else json.dumps(cuerpo).encode()
        self.send_response(codigo)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(datos)))
        self.end_headers()
        self.wfile.write(datos)

    def do_GET(self):
        if self.path != CARPETA + "version.json":
            return self.responder(404, {"ok": False, "error": "No existe"})
        with open(self.archivo_version, "rb") as f:
            self.responder(200, f.read())

    def do_POST(self):
        script = self.path[len(CARPETA):] if self.path.startswith(CARPETA) else ""
        crudo = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            d = json.loads(crudo)
        except ValueError:
            return self.responder(400, {"ok": False, "error": "JSON invalido"})
        with candado:
            if script == "registro.php":
                return self.responder(200, registro(d))
            if script not in FIRMADOS:
                return self.responder(404, {"ok": False, "error": "No existe"})
            eq = d.get("id", "")
            token = equipos.get(eq, {}).get("token")
            firma = self.headers.get("X-Firma", "")
            if not token or not hmac.compare_digest(
                    hmac.new(token.encode(), crudo, hashlib.sha256).hexdigest(), firma):
                return self.responder(403, {"ok": False, "error": "Firma invalida"})
            self.responder(200, FIRMADOS[script](eq, d))

    def log_message(self, formato, *args):
        sys.stderr.write("servidor: " + (formato % args) + "\n")


if __name__ == "__main__":
    puerto = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    if len(sys.argv) > 2:
        Manejador.archivo_version = sys.argv[2]
    servidor = ThreadingHTTPServer(("127.0.0.1", puerto), Manejador)
    print("Servidor de prueba en http://127.0.0.1:%d%sversion.json" % (puerto, CARPETA), flush=True)
    servidor.serve_forever()
