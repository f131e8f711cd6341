// Backend stand-in for the Pelvirix app's server: the cloud functions the app calls, each answer
// computed from the stored Parse classes (schema in ../README.md). Runs inside server.js.
const crypto = require('crypto');

const ORIGIN = 'http://127.0.0.1:1337', SERVER = `${ORIGIN}/parse`;
const APP_ID = 'pelvirix-local', MASTER = 'pelvirix-master';
const M = { useMasterKey: true }, PAGE = 20, INC = ['user', 'organization'];
const ROLES = ['standard', 'leader', 'admin', 'super'];

const fail = (msg, code = Parse.Error.SCRIPT_FAILED) => { throw new Parse.Error(code, msg); };
const token = (n = 24) => crypto.randomBytes(n).toString('hex');
const bare = s => String(s ?? '').replace(/[^\p{L}\p{N}]/gu, ''); // letters and digits only
const norm = s => bare(String(s ?? '').toLowerCase());
const leaves = v => v == null ? [] : typeof v === 'object' ? Object.values(v).flatMap(leaves) : [String(v)];
const toDate = d => d instanceof Date ? d : d ? new Date(d.iso || d) : undefined;
const pageOf = p => Math.max(0, parseInt(p.page, 10) || 0);
const str = v => String(v ?? '').trim();
const ids = v => (Array.isArray(v) ? v : []).map(String);
const nameOf = u => u && ([u.get('firstName'), u.get('lastName')].filter(Boolean).join(' ') || u.get('email') || u.get('username'));
const roleOf = u => ROLES.includes(u.get('role')) ? u.get('role') : 'standard';
const valueAt = (data, ref) => (Array.isArray(ref) ? ref : []).reduce((v, k) => v && typeof v === 'object' ? v[k] : undefined, data);
const Q = cls => new Parse.Query(cls);

// Parse REST call from cloud code (login and session creation go through the server's own API).
async function rest(method, path, body, master) {
  const headers = { 'X-Parse-Application-Id': APP_ID, 'Content-Type': 'application/json' };
  if (master) headers['X-Parse-Master-Key'] = MASTER;
  const r = await fetch(SERVER + path, { method, headers, body: body && JSON.stringify(body) });
  const j = await r.json().catch(() => ({}));
  if (!r.ok) fail(j.error || r.statusText, j.code || Parse.Error.SCRIPT_FAILED);
  return j;
}

// A real, revocable session for the user, as a password login would make.
async function newSession(user, provider) {
  const sessionToken = 'r:' + token(16);
  await rest('POST', '/classes/_Session', {
    sessionToken, restricted: false, createdWith: { action: 'login', authProvider: provider },
    user: { __type: 'Pointer', className: '_User', objectId: user.id },
    expiresAt: { __type: 'Date', iso: new Date(Date.now() + 365 * 864e5).toISOString() },
  }, true);
  return sessionToken;
}

// Registers a function; with needUser the caller must hold a valid session.
function fn(name, handler, needUser = true) {
  Parse.Cloud.define(name, async req => {
    if (needUser && !req.user) fail('Login required', Parse.Error.OPERATION_FORBIDDEN);
    if (req.user) await req.user.fetch(M);
    return handler(req.params || {}, req);
  });
}

// ---------- organizations, configuration, scopes ----------
async function orgChain(user) {
  const out = [];
  let o = user.get('organization');
  while (o && out.length < 4 && !out.some(x => x.id === o.id)) {
    o = await o.fetch(M).catch(() => null);
    if (o) { out.push(o); o = o.get('parent'); }
  }
  return out;
}

async function configFrom(chain) {
  for (const o of chain) if (o.get('configuration')) return o.get('configuration').fetch(M).catch(() => null);
  return null;
}

// Organizations whose records the user may see and assign: super all, admin its own and every
// descendant, standard and leader their own.
async function visibleOrgs(user) {
  if (roleOf(user) === 'super') return Q('Organization').ascending('name').limit(10000).find(M);
  const own = user.get('organization');
  const out = own ? [await own.fetch(M).catch(() => null)].filter(Boolean) : [];
  if (roleOf(user) === 'admin') {
    for (let i = 0; i < out.length; i++) {
      for (const c of await Q('Organization').equalTo('parent', out[i]).limit(10000).find(M)) {
        if (!out.some(x => x.id === c.id)) out.push(c);
      }
    }
  }
  return out;
}

async function demoSession(id) {
  const s = id && await Q('DemoSession').include('demo').get(String(id), M).catch(() => null);
  if (!s || s.get('ended') || !s.get('demo')) fail('Demo not found', Parse.Error.OBJECT_NOT_FOUND);
  return s;
}

// Where an asset call reads and writes: a user's organizations, or one demo session.
async function scope(req, demo) {
  if (demo) {
    const s = await demoSession(req.params.demoId), d = s.get('demo');
    return { demoId: s.id, config: d.get('configuration') && await d.get('configuration').fetch(M).catch(() => null),
      q: () => Q('Asset').equalTo('demoId', s.id).notEqualTo('archived', true) };
  }
  if (!req.user) fail('Login required', Parse.Error.OPERATION_FORBIDDEN);
  await req.user.fetch(M);
  const orgs = await visibleOrgs(req.user);
  return { user: req.user, orgs, config: await configFrom(await orgChain(req.user)),
    q: () => Q('Asset').containedIn('organization', orgs).notEqualTo('archived', true).notEqualTo('source', 'catalog') };
}

// Catalog entries the user may see: global ones and those of the user's organizations.
const catalog = (orgs, f = q => q) => Parse.Query.or(
  f(Q('Asset').equalTo('source', 'catalog').notEqualTo('archived', true).doesNotExist('organization')),
  f(Q('Asset').equalTo('source', 'catalog').notEqualTo('archived', true).containedIn('organization', orgs)));

// ---------- maps the client reads ----------
function assetMap(a) {
  const groups = (a.get('groups') || []).map(g => ({ ...g, createdAt: toDate(g.createdAt) }));
  const quantity = a.get('quantity') ?? 1, org = a.get('organization'), user = a.get('user');
  return {
    id: a.id, identifier: a.get('identifier') || '', type: a.get('type') || '', searchTag: a.get('searchTag') || '',
    data: a.get('data') || {}, isNew: !!a.get('isNew'), source: a.get('source') || 'asset',
    user: user && user.get('username') ? nameOf(user) : undefined, userId: user?.id,
    organizationId: org?.id, organization: org?.get('name'), demoId: a.get('demoId'),
    quantity, quantityAvailable: Math.max(0, quantity - groups.reduce((n, g) => n + (g.quantity | 0), 0)), groups,
    activity: { events: ((a.get('activity') || {}).events || []).map(e => ({ ...e, date: toDate(e.date) })) },
    archived: !!a.get('archived'), createdAt: a.createdAt, updatedAt: a.updatedAt,
  };
}

const personMap = x => ({
  id: x.id, name: x.get('name'), identifier: x.get('identifier'), type: x.get('type'), data: x.get('data') || {},
  email: x.get('email'), phone: x.get('phone'), organizationId: x.get('organization')?.id,
  organization: x.get('organization')?.get('name'), user: nameOf(x.get('user')), createdAt: x.createdAt,
});

const orderMap = o => ({
  id: o.id, status: o.get('status'), items: o.get('items') || [], quantity: o.get('quantity'),
  url: `${ORIGIN}/orders/${o.id}`, createdAt: o.createdAt,
});

const reload = (cls, list) => Q(cls).containedIn('objectId', list.map(x => x.id)).include(INC).limit(1000).find(M);

// Appends an activity event ({action, user_name, date, platform, data}) to the asset.
function addEvent(a, action, req, data) {
  const activity = a.get('activity') || {};
  const e = { action, user_name: req.user ? nameOf(req.user) : 'Guest', date: new Date(), platform: str(req.params.platform) || 'android' };
  if (data) e.data = data;
  a.set('activity', { ...activity, events: [...(activity.events || []), e] });
}

// ---------- triggers: derived fields and defaults ----------
Parse.Cloud.beforeSave(Parse.User, ({ object: u, original }) => {
  if (u.get('email')) u.set('email', str(u.get('email')).toLowerCase());
  if (original) return;
  if (u.get('username')) u.set('username', str(u.get('username')).toLowerCase());
  const defaults = {
    data: {}, activated: false, onboardingComplete: false, profileImageUrl: '',
    contactPreferences: { allEmail: true, stockLevelEmail: true, allPush: true, stockLevelPush: true,
      stockLevelSettings: { isActive: false, time: '08:00', days: [] } },
  };
  for (const [k, v] of Object.entries(defaults)) if (u.get(k) === undefined) u.set(k, v);
});

Parse.Cloud.beforeSave('Asset', ({ object: a }) => {
  const list = str(a.get('identifier')).split(',').map(s => s.trim()).filter(Boolean);
  a.set('identifiers', list);
  if (!a.dirty('searchTag') || !a.get('searchTag')) a.set('searchTag', norm(list.join(' ') + leaves(a.get('data')).join(' ')));
  for (const [k, v] of Object.entries({ quantity: 1, data: {}, groups: [], source: 'asset', isNew: false, archived: false })) {
    if (a.get(k) === undefined) a.set(k, v);
  }
});

Parse.Cloud.beforeSave('Personnel', ({ object: x }) => {
  const d = x.get('data') || {};
  if (!x.dirty('name') || !x.get('name')) {
    x.set('name', [d.firstName || d.first_name, d.lastName || d.last_name].filter(Boolean).join(' ') || d.name || str(x.get('identifier')));
  }
  x.set('keywords', [x.get('name'), x.get('identifier'), x.get('email'), x.get('phone'), ...leaves(d)].join(' ').toLowerCase());
  if (x.get('data') === undefined) x.set('data', {});
});

Parse.Cloud.beforeSave('ClassLinkAccount', ({ object: c }) => { c.set('email', str(c.get('email')).toLowerCase()); });

// ---------- platform, sign-in, account ----------
fn('initializePlatformWithData', async p => {
  const rec = await Q('Platform').equalTo('name', str(p.platform) || 'android').first(M);
  const prefs = rec?.get('preferences') || {};
  return { platform: str(p.platform) || 'android', version: p.version, minimumVersion: rec?.get('minimumVersion'),
    preferences: { ...prefs, schema_login_option_1: prefs.schema_login_option_1 === true, schema_login_option_2: prefs.schema_login_option_2 === true } };
}, false);

fn('loginUser', async p => {
  const username = str(p.username).toLowerCase(), password = String(p.password ?? '');
  if (!username || !password) fail('Username and password are required', Parse.Error.OBJECT_NOT_FOUND);
  const r = await rest('POST', '/login', { username, password }).catch(() => null) ||
    await rest('POST', '/login', { email: username, password }).catch(() => null);
  if (!r || !r.sessionToken) fail('Invalid username/password.', Parse.Error.OBJECT_NOT_FOUND);
  return { sessionToken: r.sessionToken };
}, false);

fn('handleClasslinkAuth', async p => {
  const c = await Q('ClassLinkCode').equalTo('code', str(p.classlinkCode)).include('account').first(M);
  if (!c || c.get('used') || !(c.get('expiresAt') > new Date()) || !c.get('account')) fail('Invalid ClassLink code', Parse.Error.OBJECT_NOT_FOUND);
  await c.save({ used: true }, M);
  const account = c.get('account'), accessToken = token();
  await account.save({ accessToken, accessTokenExpiresAt: new Date(Date.now() + 10 * 60e3) }, M);
  return { authData: { id: account.id, access_token: accessToken, email: account.get('email') } };
}, false);

fn('loginUserWith', async p => {
  if (p.method !== 'classlink') fail('Unsupported sign-in method');
  const auth = p.authData || {};
  const account = auth.id && await Q('ClassLinkAccount').include('user').get(String(auth.id), M).catch(() => null);
  if (!account || !auth.access_token || account.get('accessToken') !== auth.access_token ||
      !(account.get('accessTokenExpiresAt') > new Date())) fail('Invalid ClassLink authorization', Parse.Error.OBJECT_NOT_FOUND);
  let user = account.get('user');
  if (!user) {
    // First ClassLink sign-in: link the user with the same email, else create one awaiting onboarding.
    const email = str(account.get('email')).toLowerCase();
    user = await Q(Parse.User).equalTo('username', email).first(M);
    if (!user) {
      user = new Parse.User();
      await user.save({ username: email, email, password: token(), firstName: account.get('firstName'), lastName: account.get('lastName'),
        organization: account.get('organization'), activated: false, onboardingComplete: false }, M);
    }
    account.set('user', user);
  }
  account.unset('accessToken');
  await account.save(null, M);
  return { sessionToken: await newSession(user, 'classlink') };
}, false);

// Plain HTTP from the app: the token arrives in the x-user-imp-token header.
fn('validateImpersonationIntent', async (p, req) => {
  const t = str(req.headers && req.headers['x-user-imp-token']);
  const rec = t && await Q('ImpersonationToken').equalTo('token', t).include('user').first(M);
  if (!rec || rec.get('used') || !(rec.get('expiresAt') > new Date()) || !rec.get('user')) fail('Invalid impersonation token', Parse.Error.OBJECT_NOT_FOUND);
  await rec.save({ used: true, usedAt: new Date() }, M);
  return { sessionToken: await newSession(rec.get('user'), 'impersonation') };
}, false);

fn('resetOnboardingForUser', async (p, req) => {
  await req.user.save({ onboardingComplete: false }, M);
  return { onboardingComplete: false };
});

fn('logoutUser', async (p, req) => {
  const t = req.user.getSessionToken() || str(req.headers && req.headers['x-parse-session-token']);
  const s = t && await Q('_Session').equalTo('sessionToken', t).first(M);
  if (s) await s.destroy(M);
  return true;
});

fn('fetchAccountRole', async (p, req) => ({ role: roleOf(req.user) }));

fn('fetchActiveSubscriptionForUser', async (p, req) => {
  const chain = await orgChain(req.user), now = new Date();
  const subs = chain.length ? await Q('Subscription').containedIn('organization', chain).equalTo('active', true).find(M) : [];
  const sub = subs.find(s => !s.get('expiresAt') || s.get('expiresAt') > now);
  return { isActive: !!sub, expiresAt: sub?.get('expiresAt'), organizationId: sub?.get('organization')?.id };
});

fn('getConfigurationForUser', async (p, req) => {
  const chain = await orgChain(req.user);
  return [await configFrom(chain), chain[0] || null, chain[1] || null, ...(chain[2] ? [chain[2]] : [])];
});

// The user's own organization first (the forms show it as the default and save it when unchanged), then the others by name.
fn('fetchPlatformOrganizationsForUser', async (p, req) => {
  const own = req.user.get('organization'), first = o => o.id === (own && own.id) ? 0 : 1;
  return (await visibleOrgs(req.user)).sort((a, b) => first(a) - first(b) || str(a.get('name')).localeCompare(str(b.get('name'))))
    .map(o => ({ id: o.id, name: o.get('name') }));
});

const userByEmail = email => Parse.Query.or(Q(Parse.User).equalTo('email', email), Q(Parse.User).equalTo('username', email)).first(M);

fn('beginPasswordResetWithEmail', async p => {
  const email = str(p.email).toLowerCase(), user = email && await userByEmail(email);
  if (!user) fail('No account has that email', Parse.Error.EMAIL_NOT_FOUND);
  const t = token();
  await new Parse.Object('PasswordReset').save({ user, email, token: t, used: false, url: `${ORIGIN}/reset-password?token=${t}`,
    expiresAt: new Date(Date.now() + 864e5) }, M);
  return true;
}, false);

fn('checkEmailExists', async p => {
  const email = str(p.email).toLowerCase();
  return !!(email && await userByEmail(email));
}, false);

// ---------- demos ----------
fn('startDemoWithCode', async p => {
  const code = str(p.code), live = q => q.notEqualTo('active', false).include('configuration');
  let demo = code && await live(Q('Demo').equalTo('code', code)).first(M);
  const coded = !!demo;
  if (!demo) demo = await live(Q('Demo').equalTo('guest', true)).first(M);
  if (!demo || !demo.get('configuration')) fail('No demo matches that code', Parse.Error.OBJECT_NOT_FOUND);
  const s = new Parse.Object('DemoSession', { demo, ended: false, platform: str(p.platform) || 'android' });
  if (coded) s.set('code', code);
  await s.save(null, M);
  // The demo's template assets (Asset.demo = this Demo) are copied into the session.
  const templates = await Q('Asset').equalTo('demo', demo).notEqualTo('archived', true).limit(1000).find(M);
  await Parse.Object.saveAll(templates.map(t => new Parse.Object('Asset', { identifier: t.get('identifier'), type: t.get('type'),
    data: t.get('data') || {}, quantity: t.get('quantity') ?? 1, demoId: s.id })), M);
  return { ...(coded ? { code } : {}), identifier: s.id, name: demo.get('name'), configuration: demo.get('configuration') };
}, false);

fn('endDemoWithParameters', async p => {
  const s = await demoSession(p.identifier);
  await Parse.Object.destroyAll(await Q('Asset').equalTo('demoId', s.id).limit(10000).find(M), M);
  await s.save({ ended: true, endedAt: new Date() }, M);
  return { ended: true };
}, false);

// ---------- assets ----------
// Defines the regular function and its demo twin (which takes demoId instead of a session).
function both(name, demoName, handler) {
  Parse.Cloud.define(name, async req => handler(req.params || {}, req, await scope(req, false)));
  Parse.Cloud.define(demoName, async req => handler(req.params || {}, req, await scope(req, true)));
}

both('fetchAssetForScan', 'fetchDemoAssetForScan', async (p, req, s) => {
  const id = str(p.identifier);
  if (!id) return [];
  let list = await s.q().containsAll('identifiers', [id]).notEqualTo('isNew', true).include(INC).limit(50).find(M);
  // A scanned identifier comes without separators ("AB-12 34" as "AB1234"): none found as given, match it separators ignored.
  if (!list.length && bare(id) === id) {
    list = (await s.q().notEqualTo('isNew', true).include(INC).limit(1000).find(M))
      .filter(a => (a.get('identifiers') || []).some(i => bare(i) === id)).slice(0, 50);
  }
  list.forEach(a => addEvent(a, 'scan', req));
  await Parse.Object.saveAll(list, M);
  return list.map(assetMap);
});

// Unknown identifier: catalog entries whose searchTag holds the hint become temporary assets
// (isNew) that the user completes (save) or drops (removeTemporaryAssetsWithParameters).
fn('fetchAssetDataWithHint', async (p, req) => {
  if (p.hintType !== 'searchTag') fail('Unsupported hint type');
  const tag = norm(p.hintContent), org = req.user.get('organization');
  if (!tag || !org) return [];
  const items = await catalog(await visibleOrgs(req.user), q => q.contains('searchTag', tag)).limit(10).find(M);
  const temps = items.map(c => new Parse.Object('Asset', { identifier: str(p.hintContent), type: c.get('type'), data: c.get('data') || {},
    quantity: 1, isNew: true, user: req.user, organization: org, catalogItem: c }));
  await Parse.Object.saveAll(temps, M);
  return (await reload('Asset', temps)).map(assetMap);
});

fn('performAssetSearchWithParameters', async (p, req) => {
  const tag = norm(p.searchText);
  if (!tag) return [];
  const orgs = await visibleOrgs(req.user);
  const own = Q('Asset').containedIn('organization', orgs).notEqualTo('archived', true).notEqualTo('isNew', true).contains('searchTag', tag);
  return (await Parse.Query.or(own, catalog(orgs, q => q.contains('searchTag', tag))).include(INC).descending('updatedAt').limit(50).find(M)).map(assetMap);
});

fn('fetchAssetsForUser', async (p, req) => {
  const s = await scope(req, false);
  return (await s.q().notEqualTo('isNew', true).include(INC).descending('updatedAt').skip(pageOf(p) * PAGE).limit(PAGE).find(M)).map(assetMap);
});

Parse.Cloud.define('fetchDemoAssetsForUser', async req => {
  const s = await scope(req, true);
  return (await s.q().notEqualTo('isNew', true).descending('updatedAt').limit(1000).find(M)).map(assetMap);
});

Parse.Cloud.define('fetchAssetWithId', async req => {
  const id = str(req.params.fetchId);
  let a = null;
  if (req.user) {
    const s = await scope(req, false);
    a = await Parse.Query.or(s.q(), catalog(s.orgs)).include(INC).get(id, M).catch(() => null);
  } else {
    a = await Q('Asset').get(id, M).catch(() => null);
    if (a && !(a.get('demoId') && await demoSession(a.get('demoId')).catch(() => null))) a = null;
  }
  if (!a) fail('Asset not found', Parse.Error.OBJECT_NOT_FOUND);
  return assetMap(a);
});

// assetData: the client's asset map; field values arrive under its own "assetData" key.
both('saveAssetWithParameters', 'saveDemoAssetWithParameters', async (p, req, s) => {
  const m = p.assetData || {}, identifier = str(m.identifier), type = str(m.type);
  if (!identifier || !type) fail('An identifier and a type are required');
  const data = m.assetData || m.data || {}, id = m.id || m.objectId;
  const qref = valueAt(s.config?.get('scan'), ['type_schemas', type, 'input'])?.find?.(i => i.type === 'quantity')?.ref;
  let org = s.user?.get('organization');
  if (s.user && ['admin', 'super'].includes(roleOf(s.user)) && m.organizationId) {
    org = s.orgs.find(o => o.id === m.organizationId) || fail('Organization not allowed', Parse.Error.OPERATION_FORBIDDEN);
  }
  let a = id ? await s.q().get(String(id), M).catch(() => null) : null;
  if (a) {
    const before = valueAt(a.get('data'), qref);
    a.set({ identifier, type, data });
    if (s.user && m.organizationId) a.set('organization', org);
    if (a.get('isNew')) { a.set('isNew', false); addEvent(a, 'create', req); } else {
      addEvent(a, 'edit', req);
      const after = valueAt(data, qref);
      if (qref && String(before ?? '') !== String(after ?? '')) {
        addEvent(a, 'stock_level_updated', req, { pre_stock_level: String(before ?? '0'), post_stock_level: String(after ?? '0') });
      }
    }
  } else {
    // A new asset, or one made from a catalog entry (id of the entry).
    if (s.user && !org) fail('The user has no organization');
    a = new Parse.Object('Asset', { identifier, type, data, source: 'asset', isNew: false });
    if (s.user) a.set({ user: s.user, organization: org }); else a.set('demoId', s.demoId);
    if (id) {
      const c = await Q('Asset').equalTo('source', 'catalog').get(String(id), M).catch(() => null);
      if (c) a.set('catalogItem', c);
    }
    addEvent(a, 'create', req);
  }
  if (Number.isInteger(m.quantity) && m.quantity >= 0) a.set('quantity', m.quantity);
  await a.save(null, M);
  return assetMap((await reload('Asset', [a]))[0]);
});

both('removeTemporaryAssetsWithParameters', 'removeDemoTemporaryAssetsWithParameters', async (p, req, s) => {
  const list = await s.q().containedIn('objectId', ids(p.assetIDArray)).equalTo('isNew', true).find(M);
  await Parse.Object.destroyAll(list, M);
  return { removed: list.map(a => a.id) };
});

both('archiveAssetsWithParameters', 'archiveDemoAssetsWithParameters', async (p, req, s) => {
  const list = await s.q().containedIn('objectId', ids(p.assetIDArray)).find(M);
  if (!list.length) fail('No matching assets', Parse.Error.OBJECT_NOT_FOUND);
  list.forEach(a => { a.set('archived', true); addEvent(a, 'archive', req); });
  await Parse.Object.saveAll(list, M);
  return { archived: list.map(a => a.id) };
});

// check_out makes a group {id, quantity, createdAt, personnel: {id, name}} and lowers the
// available quantity; check_in removes the group.
fn('updateCheckInOutStatusForAsset', async (p, req) => {
  const s = await scope(req, false);
  const a = await s.q().include(INC).get(str(p.assetId), M).catch(() => null) || fail('Asset not found', Parse.Error.OBJECT_NOT_FOUND);
  const groups = a.get('groups') || [];
  if (p.action === 'check_out') {
    const quantity = parseInt(p.quantity, 10);
    if (!(quantity >= 1) || quantity > assetMap(a).quantityAvailable) fail('That quantity is not available');
    const person = await Q('Personnel').containedIn('organization', s.orgs).get(str(p.personnelId), M).catch(() => null);
    if (!person) fail('Person not found', Parse.Error.OBJECT_NOT_FOUND);
    const g = { id: token(8), quantity, createdAt: new Date(), personnel: { id: person.id, name: person.get('name') }, user_name: nameOf(req.user) };
    if (str(p.name)) g.name = str(p.name);
    a.set('groups', [...groups, g]);
    addEvent(a, 'check_out', req, { groupId: g.id, quantity, personnel: g.personnel, ...(g.name ? { name: g.name } : {}) });
    await a.save(null, M);
    return g;
  }
  if (p.action === 'check_in') {
    const g = groups.find(x => x.id === p.groupId) || fail('Group not found', Parse.Error.OBJECT_NOT_FOUND);
    a.set('groups', groups.filter(x => x !== g));
    addEvent(a, 'check_in', req, { groupId: g.id, quantity: g.quantity, personnel: g.personnel });
    await a.save(null, M);
    return { ...g, createdAt: toDate(g.createdAt), quantityAvailable: assetMap(a).quantityAvailable };
  }
  fail('Unknown action');
});

// ---------- personnel ----------
fn('fetchPersonnelForAssignment', async (p, req) => {
  const q = Q('Personnel').containedIn('organization', await visibleOrgs(req.user)).notEqualTo('archived', true)
    .include(INC).ascending('name').skip(pageOf(p) * PAGE).limit(PAGE);
  if (str(p.searchText)) q.contains('keywords', str(p.searchText).toLowerCase());
  return (await q.find(M)).map(personMap);
});

fn('savePersonnelWithParameters', async (p, req) => {
  const list = Array.isArray(p.personnelArray) ? p.personnelArray : [];
  if (!list.length) fail('No personnel given');
  const orgs = await visibleOrgs(req.user), saved = [];
  for (const e of list) {
    const identifier = str(e.identifier), type = str(e.type), id = e.id || e.objectId;
    if (!identifier || !type) fail('An identifier and a type are required');
    let x = id ? await Q('Personnel').containedIn('organization', orgs).get(String(id), M).catch(() => null) : null;
    if (id && !x) fail('Person not found', Parse.Error.OBJECT_NOT_FOUND);
    if (!x) {
      if (!req.user.get('organization')) fail('The user has no organization');
      x = new Parse.Object('Personnel', { user: req.user, organization: req.user.get('organization') });
    }
    if (e.organizationId && ['admin', 'super'].includes(roleOf(req.user))) {
      x.set('organization', orgs.find(o => o.id === e.organizationId) || fail('Organization not allowed', Parse.Error.OPERATION_FORBIDDEN));
    }
    x.set({ identifier, type, data: e.personnelData || e.data || {} });
    for (const k of ['email', 'phone']) str(e[k]) ? x.set(k, str(e[k])) : x.unset(k);
    saved.push(await x.save(null, M));
  }
  const loaded = await reload('Personnel', saved);
  return saved.map(x => personMap(loaded.find(y => y.id === x.id)));
});

// ---------- cart and orders ----------
const activeCart = user => Q('Cart').equalTo('user', user).equalTo('status', 'active').first(M);

fn('updateCartForUser', async (p, req) => {
  const orgs = await visibleOrgs(req.user);
  const cart = await activeCart(req.user) || new Parse.Object('Cart', { user: req.user, organization: req.user.get('organization'), status: 'active' });
  let items = cart.get('items') || [];
  for (const e of Array.isArray(p.payload) ? p.payload : []) {
    const id = str(e.id), quantity = parseInt(e.quantity, 10);
    const ok = await Parse.Query.or(Q('Asset').containedIn('organization', orgs).notEqualTo('archived', true), catalog(orgs)).get(id, M).catch(() => null);
    if (!ok) fail('Asset not found', Parse.Error.OBJECT_NOT_FOUND);
    const item = items.find(i => i.assetId === id);
    if (e.action === 'remove' || (e.action === 'update' && quantity <= 0)) items = items.filter(i => i.assetId !== id);
    else if (e.action === 'add') item ? item.quantity += (quantity > 0 ? quantity : 1) : items.push({ assetId: id, quantity: quantity > 0 ? quantity : 1 });
    else if (e.action === 'update') item ? item.quantity = quantity : items.push({ assetId: id, quantity });
    else fail('Unknown cart action');
  }
  await cart.save({ items }, M);
  return true;
});

async function cartAssets(cart) {
  const items = cart?.get('items') || [];
  const assets = await Q('Asset').containedIn('objectId', items.map(i => i.assetId)).include(INC).limit(1000).find(M);
  return items.map(i => { const a = assets.find(x => x.id === i.assetId); return a && { ...assetMap(a), quantity: i.quantity }; }).filter(Boolean);
}

fn('fetchActiveCartForUser', async (p, req) => {
  const cart = await activeCart(req.user);
  return { id: cart?.id, assets: await cartAssets(cart) };
});

// The active cart becomes an Order (cart status "ordered"); the answer links its review page.
fn('checkoutCartForUser', async (p, req) => {
  const cart = await activeCart(req.user), assets = await cartAssets(cart);
  if (!assets.length) return { success: false, message: 'The cart is empty' };
  const items = assets.map(a => ({ assetId: a.id, identifier: a.identifier, type: a.type, source: a.source, data: a.data, quantity: a.quantity }));
  const order = await new Parse.Object('Order').save({ user: req.user, organization: req.user.get('organization'), cart, items,
    status: 'submitted', quantity: items.reduce((n, i) => n + i.quantity, 0) }, M);
  await cart.save({ status: 'ordered', order }, M);
  return { success: true, orderId: order.id, url: `${ORIGIN}/orders/${order.id}` };
});

fn('fetchOrdersForUser', async (p, req) =>
  (await Q('Order').equalTo('user', req.user).descending('createdAt').skip(pageOf(p) * PAGE).limit(PAGE).find(M)).map(orderMap));
