#!/usr/bin/env python3
"""Stand-in for the payment servers the app calls, which can't be had here.

It serves, over HTTPS on 127.0.0.1:443 (stubs/hosts points the three names here), in the formats
the app parses:
  payments.example     /Services/Http/Account.ashx            account check (JSON)
                       /Services/Http/Orders.ashx             ADD and QUERY of web-link orders (JSON)
                       /Pay                                   the order's payment page
  cardservice.example  /Services/SmartPos/mpos_cardinfo.ashx  card info by prefix (query string)
  gateway.example      /services/smartpos/mpos_xpospay.ashx   card payment (query string)
The .ashx services take their parameters as form posts and refuse GET, which would put passwords
and card numbers in the URL. Every answer is worked out from the request and payment_data.json
(merchant accounts, card ranges).
Orders and used session ids live in memory for as long as the program runs.
"""
import datetime
import html
import itertools
import json
import os
import ssl
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlencode, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, 'payment_data.json')) as data_file:
    DATA = json.load(data_file)

lock = threading.Lock()
orders = {}
used_sessions = set()
ids = itertools.count(1)


def find_account(account, user, password):
    for item in DATA['accounts']:
        if (item['account'], item['user'], item['password']) == (account, user, password):
            return item
    return None


def card_range(number):
    ranges = [c for c in DATA['cards'] if number.startswith(c['prefix'])]
    return max(ranges, key=lambda c: len(c['prefix'])) if ranges else None


def luhn_valid(number):
    if not number.isdigit() or len(number) < 13:
        return False
    total = 0
    for i, digit in enumerate(int(d) for d in reversed(number)):
        if i % 2:
            digit = digit * 2 - 9 if digit > 4 else digit * 2
        total += digit
    return total % 10 == 0


def decline_reason(number, month, year, cvv, amount):
    """None when the card may be charged, else why it is declined."""
    card = card_range(number)
    if not luhn_valid(number):
        return 'Declined: invalid card number'
    if card is None:
        return 'Declined: card type not accepted'
    today = datetime.date.today()
    if not (month.isdigit() and year.isdigit() and 1 <= int(month) <= 12):
        return 'Declined: invalid expiry date'
    if (2000 + int(year), int(month)) < (today.year, today.month):
        return 'Declined: card expired'
    if len(cvv) != (4 if card['code'] == 'AM' else 3) or not cvv.isdigit():
        return 'Declined: invalid security code'
    if amount <= 0:
        return 'Declined: invalid amount'
    return None


def masked(number):
    return number[:6] + '*' * max(0, len(number) - 10) + number[-4:]


def to_int(text):
    return int(text) if text.lstrip('-').isdigit() else 0


class Handler(BaseHTTPRequestHandler):

    def log_message(self, *args):
        pass

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path.lower().endswith('.ashx'):
            return self.send(405, 'text/plain', 'Method not allowed: post the form')
        self.dispatch(url.path.lower(), parse_qsl(url.query, keep_blank_values=True))

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0))).decode('utf-8')
        self.dispatch(urlsplit(self.path).path.lower(), parse_qsl(body, keep_blank_values=True))

    def dispatch(self, path, pairs):
        q = dict(pairs)
        routes = {'/services/http/account.ashx': self.account,
                  '/services/http/orders.ashx': self.orders,
                  '/services/smartpos/mpos_cardinfo.ashx': self.card_info,
                  '/services/smartpos/mpos_xpospay.ashx': self.card_payment,
                  '/pay': self.payment_page}
        if path not in routes:
            return self.send(404, 'text/plain', 'Not found')
        routes[path](q, pairs)

    def send(self, code, content_type, text, headers=()):
        body = text.encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', content_type + '; charset=utf-8')
        self.send_header('Content-Length', str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def json(self, result):
        self.send(200, 'application/json', json.dumps(result))

    def account(self, q, pairs):
        merchant = find_account(q.get('account'), q.get('user'), q.get('password'))
        if q.get('function') != 'GET':
            return self.json({'Result': 'Unknown function.'})
        if merchant is None:
            return self.json({'Result': 'Invalid account number, username or password.'})
        self.json({'Result': 'OK', 'InterfaceID': merchant['interfaceID'],
                   'EnableSurcharging': 'true' if merchant['surcharging'] else 'false'})

    def orders(self, q, pairs):
        merchant = find_account(q.get('account'), q.get('user'), q.get('password'))
        if merchant is None:
            return self.json({'Result': 'Invalid account number, username or password.'})
        if q.get('function') == 'ADD':
            amount = to_int(q.get('amount', ''))
            if amount <= 0 or not q.get('reference'):
                return self.json({'Result': 'Amount and reference are required.'})
            with lock:
                order_id = next(ids)
                orders[order_id] = {'account': merchant['account'], 'amount': amount, 'paid': 0,
                                    'status': '0', 'response': 'Not paid', 'reference': q['reference']}
            return self.json({'Result': 'OK', 'ID': str(order_id),
                              'SMS': 'https://payments.example/Pay?id=%d' % order_id})
        if q.get('function') == 'QUERY':
            order = orders.get(to_int(q.get('id', '')))
            if order is None or order['account'] != merchant['account']:
                return self.json({'Result': 'Order not found.'})
            return self.json({'Result': 'OK', 'Status': order['status'], 'Response': order['response'],
                              'Description': 'Order %s: %s' % (order['reference'], order['response']),
                              'Amount': str(order['amount']), 'Paid': str(order['paid']),
                              'AuthCode': order.get('authcode', ''), 'CardNo': order.get('cardno', ''),
                              'MPOSID': order.get('mposid', ''), 'TransactionDate': order.get('date', '')})
        self.json({'Result': 'Unknown function.'})

    def card_info(self, q, pairs):
        if find_account(q.get('accountid'), q.get('uid'), q.get('pwd')) is None:
            return self.send(200, 'text/plain', urlencode({'status': '0', 'error': 'Invalid account details.'}))
        card = card_range(q.get('card', ''))
        if card is None:
            return self.send(200, 'text/plain', urlencode({'status': '0', 'error': 'Card type not recognised.'}))
        self.send(200, 'text/plain', urlencode({'status': '1', 'code': card['code'], 'type': card['type'],
                                                'surchargeable': card['surchargeable']}))

    def card_payment(self, q, pairs):
        reply = {'sessionid': q.get('sessionid', '')}
        key = (q.get('accountid'), q.get('sessionid'))
        if find_account(q.get('accountid'), q.get('uid'), q.get('pwd')) is None:
            reply.update(status='0', errorcode='11110', response='System error: invalid account details.')
        else:
            with lock:
                duplicate = key in used_sessions
                used_sessions.add(key)
            number = q.get('cardno', '')
            reason = decline_reason(number, q.get('expmonth', ''), q.get('expyear', ''), q.get('cvv', ''),
                                    to_int(q.get('amount', '')))
            if duplicate:
                reply.update(status='0', errorcode='11109', response='Duplicate transaction: session id already used.')
            elif reason:
                reply.update(status='0', errorcode='11100', response=reason)
            else:
                with lock:
                    reference = next(ids)
                reply.update(status='1', authcode='%06d' % (reference * 7919 % 1000000), mposid='MP%08d' % reference,
                             response='The transaction was approved', cardno=masked(number))
        self.send(200, 'text/plain', urlencode(reply))

    def payment_page(self, q, pairs):
        # the app appends its return URL to the link as a bare query item
        return_url = q.get('return') or next((k for k, v in pairs if k.startswith('http') and not v), '')
        order = orders.get(to_int(q.get('id', '')))
        if order is None:
            return self.send(404, 'text/html', '<p>Order not found.</p>')
        if self.command == 'POST' and order['status'] != '1':
            expiry = q.get('expiry', '')
            number = q.get('cardno', '')
            reason = decline_reason(number, expiry[:2], expiry[3:], q.get('cvv', ''), order['amount'])
            with lock:
                order['date'] = datetime.datetime.now().strftime('%d/%m/%Y %H:%M:%S')
                if reason:
                    order.update(status='-1', response=reason)
                else:
                    reference = next(ids)
                    order.update(status='1', response='The transaction was approved', paid=order['amount'],
                                 authcode='%06d' % (reference * 7919 % 1000000), mposid='MP%08d' % reference,
                                 cardno=masked(number))
            if return_url:
                return self.send(302, 'text/html', '', [('Location', return_url)])
        self.send(200, 'text/html', PAGE % (order['reference'], order['amount'] / 100.0, html.escape(order['response']),
                                            to_int(q.get('id', '')), html.escape(return_url, quote=True)))


PAGE = """<html><body><h3>Order %s: %.2f</h3><p>%s</p>
<form method="post" action="/Pay"><input type="hidden" name="id" value="%d"><input type="hidden" name="return" value="%s">
Card number <input name="cardno"><br>Expiry (mm/yy) <input name="expiry"><br>Security code <input name="cvv"><br>
<input type="submit" value="Pay"></form></body></html>"""


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 443
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, 'cert.pem'), os.path.join(HERE, 'key.pem'))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()
