"""Stand-ins for the library's two servers, on one port (default 8099):
- the web payment server (a billing service, so a plain stand-in): it answers init with a base URL
  pointing at itself, serves a payment page and SKU details from catalog.json, and answers every
  invoice and consume unpaid, as HTTP 402, since nothing is ever paid to it;
- the report server (a small working replacement): it serves report-config.json with reportUrl
  pointing at itself, and prints each report posted to it.
Run: python3 stubs/server.py [port]"""
import json
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import urlencode

HERE = Path(__file__).parent
PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8099
BASE = f"http://127.0.0.1:{PORT}"
sessions = {}  # sessionId -> the payment request


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def answer(self, code, body, content_type="application/json"):
        data = (body if isinstance(body, str) else json.dumps(body)).encode()
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path == "/init":
            return self.answer(200, {"baseUrl": f"{BASE}/web"})
        if self.path == "/report/config":
            config = json.loads((HERE / "report-config.json").read_text())
            return self.answer(200, dict(config, reportUrl=BASE + config["reportUrl"]))
        session_id = self.path.removeprefix("/pay/")
        payment = sessions.get(session_id)
        if payment is None:
            return self.answer(404, {"message": "unknown path"})
        query = urlencode({"paymentId": "pay-" + uuid.uuid4().hex[:8], "sessionId": session_id, "skuId": payment["skuId"]})
        back = payment["intentUrl"].replace("#Intent", "?" + query + "#Intent", 1)
        self.answer(200, f'<html><body><h1>Pay for {payment["skuId"]}</h1><p>Session {session_id}</p>'
                         f'<a href="{back}">Back to the app</a></body></html>', "text/html")

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or "{}")
        if self.path == "/report":
            print("report received:", json.dumps(body), flush=True)
            return self.answer(200, {})
        if self.path == "/web/payment-url":
            session_id = self.headers.get("X-SDK-SESSION-ID")
            sessions[session_id] = body
            return self.answer(200, {"url": f"{BASE}/pay/{session_id}"})
        if self.path == "/web/skus":
            catalog = json.loads((HERE / "catalog.json").read_text())
            skus = [s for s in catalog if (body.get("allSkus") or s["id"] in body.get("skus", []))
                    and body.get("type") in (None, "", s["type"])]
            return self.answer(200, {"skus": skus})
        if self.path in ("/web/invoice", "/web/consume"):
            return self.answer(402, {"message": "nothing was paid"})
        self.answer(404, {"message": "unknown path"})


if __name__ == "__main__":
    print(f"stub servers on {BASE}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
