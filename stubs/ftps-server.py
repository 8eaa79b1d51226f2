#!/usr/bin/python3
# Stand-in FTPS server for tries and tests, not this project's code: Debian's pyftpdlib with
# explicit AUTH TLS on loopback; the client certificate is required and checked.
# Usage: /usr/bin/python3 ftps-server.py PORT ROOT KEYDIR USER PASSWORD [150]
import sys
from OpenSSL import SSL
from pyftpdlib.authorizers import DummyAuthorizer
from pyftpdlib.filesystems import AbstractedFS
from pyftpdlib.handlers import TLS_DTPHandler, TLS_FTPHandler
from pyftpdlib.servers import FTPServer

port, root, keys, user, password = sys.argv[1:6]
reply150 = sys.argv[6:] == ["150"]


class DataHandler(TLS_DTPHandler):
    # The client starts TLS on a passive data connection before it sends the transfer command;
    # stay readable while that handshake runs instead of closing the connection.
    def readable(self):
        return self._ssl_accepting or super().readable()


class CountedFS(AbstractedFS):
    # The client reads the entry count from the first line of LIST data, e.g. "3 files".
    def format_list(self, basedir, listing, ignore_err=True):
        lines = list(super().format_list(basedir, listing, ignore_err))
        return iter([b"%d files\r\n" % len(lines)] + lines)


class Handler(TLS_FTPHandler):
    certfile = keys + "/server.pem"
    keyfile = keys + "/server.key"
    tls_control_required = True
    dtp_handler = DataHandler
    abstracted_fs = CountedFS

    # The client sends PBSZ and PROT once, after AUTH TLS; keep the data protection over REIN.
    def flush_account(self):
        prot = self._prot
        super().flush_account()
        self._pbsz = self._prot = prot

    # Many servers answer a transfer on an open data connection with 150, not 125; a last
    # argument "150" makes this one do the same.
    def respond(self, resp, **kwargs):
        super().respond("150" + resp[3:] if reply150 and resp.startswith("125 ") else resp, **kwargs)


context = Handler.get_ssl_context()
context.set_verify(SSL.VERIFY_PEER | SSL.VERIFY_FAIL_IF_NO_PEER_CERT, lambda *args: args[-1])
context.load_verify_locations(keys + "/client.pem")
Handler.authorizer = DummyAuthorizer()
Handler.authorizer.add_user(user, password, root, perm="elradfmwMT")
FTPServer(("127.0.0.1", int(port)), Handler).serve_forever()
