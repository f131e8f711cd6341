// Backend stand-in for the Pelvirix app's server: the Parse classes and fields that cloud/main.js
// uses, made sure of at every start (PostgreSQL cannot query a field no record has set yet).
// Classes of our own are closed to clients: only the master key (tests, cloud code) reads them.
const P = targetClass => ({ type: 'Pointer', targetClass });
const S = { type: 'String' }, B = { type: 'Boolean' }, D = { type: 'Date' }, O = { type: 'Object' };
const A = { type: 'Array' }, N = { type: 'Number' };

const SCHEMA = {
  _User: { firstName: S, lastName: S, role: S, organization: P('Organization'), activated: B, onboardingComplete: B,
    data: O, contactPreferences: O, profileImageUrl: S, timezone: S, signupEntry: S },
  Organization: { name: S, parent: P('Organization'), configuration: P('Configuration') },
  Configuration: { name: S, general: O, scan: O, search: O, display: O, input: O, features: O },
  Subscription: { organization: P('Organization'), active: B, expiresAt: D, plan: S },
  Platform: { name: S, preferences: O, minimumVersion: S },
  Asset: { identifier: S, identifiers: A, type: S, searchTag: S, data: O, isNew: B, source: S, user: P('_User'),
    organization: P('Organization'), quantity: N, groups: A, activity: O, archived: B, demoId: S, demo: P('Demo'),
    catalogItem: P('Asset') },
  Personnel: { identifier: S, type: S, name: S, data: O, email: S, phone: S, keywords: S, organization: P('Organization'),
    user: P('_User'), archived: B },
  Cart: { user: P('_User'), organization: P('Organization'), status: S, items: A, order: P('Order') },
  Order: { user: P('_User'), organization: P('Organization'), cart: P('Cart'), items: A, status: S, quantity: N },
  Demo: { name: S, code: S, guest: B, active: B, configuration: P('Configuration') },
  DemoSession: { demo: P('Demo'), code: S, platform: S, ended: B, endedAt: D },
  ImpersonationToken: { token: S, user: P('_User'), expiresAt: D, used: B, usedAt: D },
  ClassLinkAccount: { email: S, firstName: S, lastName: S, user: P('_User'), organization: P('Organization'),
    accessToken: S, accessTokenExpiresAt: D },
  ClassLinkCode: { code: S, account: P('ClassLinkAccount'), redirectUri: S, clientId: S, used: B, expiresAt: D },
  PasswordReset: { user: P('_User'), email: S, token: S, url: S, used: B, expiresAt: D },
};
const CLOSED = { find: {}, count: {}, get: {}, create: {}, update: {}, delete: {}, addField: {} };

module.exports = async function ensureSchema(serverURL, appId, masterKey) {
  const call = async (method, path, body) => {
    const r = await fetch(serverURL + path, { method, body: body && JSON.stringify(body),
      headers: { 'X-Parse-Application-Id': appId, 'X-Parse-Master-Key': masterKey, 'Content-Type': 'application/json' } });
    const j = await r.json();
    if (!r.ok) throw new Error(`${method} ${path}: ${j.error}`);
    return j;
  };
  const have = Object.fromEntries((await call('GET', '/schemas')).results.map(s => [s.className, s.fields]));
  for (const [className, fields] of Object.entries(SCHEMA)) {
    const missing = Object.fromEntries(Object.entries(fields).filter(([k]) => !(have[className] || {})[k]));
    const clp = className.startsWith('_') ? {} : { classLevelPermissions: CLOSED };
    if (!have[className]) await call('POST', `/schemas/${className}`, { className, fields: missing, ...clp });
    else await call('PUT', `/schemas/${className}`, { fields: missing, ...clp });
  }
};
