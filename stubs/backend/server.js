// Backend stand-in for the Pelvirix app's server: Parse Server (cloud functions in cloud/main.js)
// on PostgreSQL, plus the pages and routes the app reaches outside Parse: ClassLink sign-in,
// sign-up, password reset, order review, the profile-image upload and the account screen's web pages.
// Listens on 127.0.0.1 only, on one port for plain http and TLS (with the certificate start.sh makes).
process.env.PARSE_SERVER_LOGS_FOLDER = require('path').join(__dirname, 'data', 'logs'); // before parse-server loads
const express = require('express');
const multer = require('multer');
const crypto = require('crypto');
const fs = require('fs');
const http = require('http');
const https = require('https');
const net = require('net');
const path = require('path');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const ensureSchema = require('./schema');

process.chdir(__dirname);
const HOST = '127.0.0.1', PORT = 1337, ORIGIN = `http://${HOST}:${PORT}`;
const MEDIA = path.join(__dirname, 'data', 'media');
const TLS = path.join(__dirname, 'data', 'tls');
const M = { useMasterKey: true };
fs.mkdirSync(MEDIA, { recursive: true });

const esc = s => String(s ?? '').replace(/[&<>"']/g, c => `&#${c.charCodeAt(0)};`);
const page = (title, body) => `<!doctype html><html><head><meta charset="utf-8">` +
  `<meta name="viewport" content="width=device-width,initial-scale=1"><title>${esc(title)}</title></head>` +
  `<body style="font-family:sans-serif;max-width:32em;margin:2em auto;padding:0 1em"><h1>${esc(title)}</h1>${body}</body></html>`;
const hidden = q => Object.entries(q).map(([k, v]) => `<input type="hidden" name="${esc(k)}" value="${esc(v)}">`).join('');
const field = (name, label, type = 'text', value = '') =>
  `<p><label>${esc(label)}<br><input name="${name}" type="${type}" value="${esc(value)}" required></label></p>`;
const withQuery = (url, q) => url + (url.includes('?') ? '&' : '?') + new URLSearchParams(q);
const wrap = f => (req, res, next) => Promise.resolve(f(req, res)).catch(next);

async function sessionUser(token) {
  if (!token) return null;
  const s = await new Parse.Query('_Session').equalTo('sessionToken', String(token)).include('user').first(M);
  return s && s.get('user') && s.get('expiresAt') > new Date() ? s.get('user') : null;
}

function routes(app) {
  const form = express.urlencoded({ extended: false });

  // ClassLink authorize: issues a one-time code for a stored ClassLinkAccount chosen by ?login=<email>.
  app.get('/classlink/authorize', wrap(async (req, res) => {
    const { redirect_uri: redirect, response_type: type, state = '', login, ...rest } = req.query;
    if (!redirect || type !== 'code') return res.status(400).send(page('ClassLink', '<p>Invalid authorization request.</p>'));
    const keep = { ...rest, redirect_uri: redirect, response_type: type, state };
    const ask = msg => page('ClassLink sign-in', `${msg ? `<p>${esc(msg)}</p>` : ''}<form method="get" action="/classlink/authorize">` +
      hidden(keep) + field('login', 'ClassLink email', 'email') + '<button>Sign in</button></form>');
    if (!login) return res.send(ask());
    const account = await new Parse.Query('ClassLinkAccount').equalTo('email', String(login).trim().toLowerCase()).first(M);
    if (!account) return res.status(404).send(ask('No ClassLink account has that email.'));
    const code = crypto.randomBytes(16).toString('hex');
    await new Parse.Object('ClassLinkCode').save({ code, account, redirectUri: String(redirect), clientId: String(rest.client_id || ''),
      used: false, expiresAt: new Date(Date.now() + 5 * 60e3) }, M);
    res.redirect(302, withQuery(String(redirect), { code, state }));
  }));

  // ClassLink callback: checks the code and ends at a URL the app recognises (complete=true last).
  app.get('/classlink/callback', wrap(async (req, res) => {
    const code = String(req.query.code || ''), state = String(req.query.state || '');
    const found = code && await new Parse.Query('ClassLinkCode').equalTo('code', code).first(M);
    const ok = found && !found.get('used') && found.get('expiresAt') > new Date();
    res.redirect(302, `${ORIGIN}/classlink/complete?${new URLSearchParams(ok ? { code, state } : { error: 'invalid_code', state })}&complete=true`);
  }));
  app.get('/classlink/complete', (req, res) => res.send(page('ClassLink',
    req.query.error ? '<p>Sign-in failed.</p>' : '<p>Signed in. Returning to the app.</p>')));

  // Sign-up: the app appends its own query string ("&entry=classlink") to signup_url as given.
  app.get(/^\/signup/, (req, res) => {
    const extra = req.path.slice('/signup'.length).replace(/^&/, '');
    const q = Object.fromEntries(new URLSearchParams(`${new URL(req.originalUrl, ORIGIN).search.slice(1)}&${extra}`));
    if (q.status === 'complete') return res.send(page('Account created', `<p>Your account ${esc(q.em)} is ready. You can sign in now.</p>`));
    res.send(signupPage(q));
  });
  const signupPage = (q, msg) => page('Create account', `${msg ? `<p style="color:#b00">${esc(msg)}</p>` : ''}` +
    `<form method="post" action="/signup">${hidden({ entry: q.entry || '' })}${field('email', 'Email', 'email', q.email)}` +
    `${field('password', 'Password', 'password')}${field('firstName', 'First name', 'text', q.firstName)}` +
    `${field('lastName', 'Last name', 'text', q.lastName)}<button>Create account</button></form>`);
  app.post('/signup', form, wrap(async (req, res) => {
    const b = req.body || {}, email = String(b.email || '').trim().toLowerCase();
    const fail = msg => res.status(400).send(signupPage(b, msg));
    if (!/^[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}$/.test(email)) return fail('Please enter a valid email.');
    if (String(b.password || '').length < 8) return fail('The password needs at least 8 characters.');
    if (!String(b.firstName || '').trim() || !String(b.lastName || '').trim()) return fail('Please enter your name.');
    if (await new Parse.Query(Parse.User).equalTo('username', email).first(M)) return fail('An account with this email already exists.');
    await new Parse.User().save({ username: email, email, password: String(b.password),
      firstName: String(b.firstName).trim(), lastName: String(b.lastName).trim(), signupEntry: String(b.entry || 'app') }, M);
    res.redirect(302, `/signup?status=complete&em=${encodeURIComponent(email).replace(/%40/g, '@')}`);
  }));

  // Password reset page for the requests that beginPasswordResetWithEmail stores.
  const resetRequest = async token => {
    const r = token && await new Parse.Query('PasswordReset').equalTo('token', String(token)).include('user').first(M);
    return r && !r.get('used') && r.get('expiresAt') > new Date() && r.get('user') ? r : null;
  };
  app.get('/reset-password', wrap(async (req, res) => {
    if (!await resetRequest(req.query.token)) return res.status(404).send(page('Reset password', '<p>This link is no longer valid.</p>'));
    res.send(page('Reset password', `<form method="post">${hidden({ token: req.query.token })}${field('password', 'New password', 'password')}<button>Save</button></form>`));
  }));
  app.post('/reset-password', form, wrap(async (req, res) => {
    const r = await resetRequest((req.body || {}).token), password = String((req.body || {}).password || '');
    if (!r || password.length < 8) return res.status(400).send(page('Reset password', '<p>The link is invalid or the password too short.</p>'));
    await r.get('user').save({ password }, M);
    await r.save({ used: true }, M);
    res.send(page('Reset password', '<p>Your password was changed.</p>'));
  }));

  // The web pages the account screen opens (home_url, support_url, terms_url, privacy_url).
  const PAGES = { home: 'Home', support: 'Support', terms: 'Terms of Service', privacy: 'Privacy Policy' };
  app.get('/pages/:name', (req, res) => PAGES[req.params.name] ? res.send(page(PAGES[req.params.name], ''))
    : res.status(404).send(page('Not found', '<p>No such page.</p>')));

  // Order review document for the URL that checkoutCartForUser answers.
  app.get('/orders/:id', wrap(async (req, res) => {
    const o = await new Parse.Query('Order').include('user').get(req.params.id, M).catch(() => null);
    if (!o) return res.status(404).send(page('Order', '<p>Order not found.</p>'));
    const u = o.get('user'), rows = (o.get('items') || []).map(i =>
      `<tr><td>${esc(i.identifier)}</td><td>${esc(i.type)}</td><td>${esc(i.quantity)}</td></tr>`).join('');
    res.send(page(`Order ${o.id}`, `<p>Status: ${esc(o.get('status'))}<br>Placed: ${esc(o.createdAt.toISOString())}<br>` +
      `By: ${esc(u && [u.get('firstName'), u.get('lastName')].filter(Boolean).join(' '))}</p>` +
      `<table border="1" cellpadding="4"><tr><th>Identifier</th><th>Type</th><th>Quantity</th></tr>${rows}</table>` +
      `<p>Total quantity: ${esc(o.get('quantity'))}</p>`));
  }));

  // Profile image upload (BASE_API_URL/media/profile) and serving of the stored images.
  const upload = multer({ storage: multer.memoryStorage(), limits: { fileSize: 10 * 1024 * 1024 } });
  const sniff = b => b[0] === 0xff && b[1] === 0xd8 ? '.jpg' : b.toString('latin1', 1, 4) === 'PNG' ? '.png'
    : b.toString('latin1', 0, 3) === 'GIF' ? '.gif' : b.toString('latin1', 8, 12) === 'WEBP' ? '.webp' : null;
  app.post('/api/media/profile', upload.single('file'), wrap(async (req, res) => {
    const user = await sessionUser(req.get('x-parse-session-token'));
    if (!user) return res.status(401).type('text').send('Invalid session token');
    const ext = req.file && req.file.size > 12 && sniff(req.file.buffer);
    if (!ext) return res.status(400).type('text').send('An image part named "file" is required');
    const name = crypto.randomBytes(12).toString('hex') + ext;
    fs.writeFileSync(path.join(MEDIA, name), req.file.buffer);
    const url = `${ORIGIN}/api/media/files/${name}`;
    await user.save({ profileImageUrl: url }, M);
    res.type('text').send(url);
  }));
  app.get('/api/media/files/:name', (req, res) => {
    const name = req.params.name, file = path.join(MEDIA, name);
    if (!/^[a-f0-9]{24}\.(jpg|png|gif|webp)$/.test(name) || !fs.existsSync(file)) return res.status(404).type('text').send('Not found');
    res.sendFile(file);
  });
}

async function main() {
  const server = new ParseServer({
    appId: 'pelvirix-local',
    masterKey: 'pelvirix-master',
    masterKeyIps: ['127.0.0.1', '::1', '::ffff:127.0.0.1'],
    serverURL: `${ORIGIN}/parse`,
    databaseURI: process.env.PELVIRIX_DATABASE_URI || 'postgres://pelvirix:pelvirix@127.0.0.1:5432/pelvirix',
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    directAccess: false,
    filesAdapter: new FSFilesAdapter({ filesSubDirectory: '../data/files' }),
    logsFolder: process.env.PARSE_SERVER_LOGS_FOLDER,
    logLevel: process.env.PELVIRIX_LOG_LEVEL || 'warn',
  });
  await server.start();
  const app = express();
  let ready = false; // health answers ok only once the schema is in place
  app.disable('x-powered-by');
  app.get('/parse/health', (req, res, next) => ready ? next() : res.status(503).json({ status: 'initializing' }));
  app.use('/parse', server.app);
  routes(app);
  app.use((err, req, res, next) => { console.error(err); res.status(500).type('text').send('Server error'); });
  // The app turns image URLs into https ones: a connection whose first byte starts a TLS handshake (22) goes to TLS.
  const plain = http.createServer(app);
  const secure = https.createServer({ key: fs.readFileSync(path.join(TLS, 'key.pem')), cert: fs.readFileSync(path.join(TLS, 'cert.pem')) }, app);
  const front = net.createServer(socket => socket.once('data', first => {
    socket.pause();
    socket.unshift(first);
    if (first[0] === 22) return secure.emit('connection', socket);
    plain.emit('connection', socket);
    socket.resume();
  }));
  await new Promise(resolve => front.listen(PORT, HOST, resolve));
  await ensureSchema(`${ORIGIN}/parse`, 'pelvirix-local', 'pelvirix-master');
  ready = true;
  console.log(`Pelvirix backend stand-in on ${ORIGIN} (Parse at ${ORIGIN}/parse)`);
}

main().catch(e => { console.error(e); process.exit(1); });
