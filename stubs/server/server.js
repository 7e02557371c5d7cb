// Stand-in for the department's server (not the real one): a small Node program that answers the
// endpoints data/Api.kt calls, from an in-memory store seeded with a few users, doctors, reviewers,
// campuses, zones and rules. Each file in routes/ registers the endpoints of one part of the app.
// Usage: node stubs/server/server.js [port]   (default 8787; prints "listening PORT" when ready)
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');

const routes = [];
const seeders = [];
let store;

class HttpError extends Error {
  constructor(status, message) { super(message); this.status = status; }
}

const app = {
  HttpError,
  fail(status, message) { throw new HttpError(status, message); },
  on(method, pattern, fn) {
    const names = [];
    const re = new RegExp('^' + pattern.replace(/:(\w+)/g, (_, n) => { names.push(n); return '([^/]+)'; }) + '$');
    routes.push({ method, re, names, fn });
  },
  // A seeder adds its part to a fresh store; POST /stub/reset runs them all again.
  seed(fn) { seeders.push(fn); },
  get store() { return store; },
  now() { return Date.now(); },
  nextId(name) { store.ids[name] = (store.ids[name] || 0) + 1; return store.ids[name]; },
  user(id) { return store.users.find(u => u.id === Number(id)); },
  // Local date as YYYY-MM-DD, with an offset in days.
  today(offset = 0) {
    const d = new Date(); d.setDate(d.getDate() + offset);
    return `${d.getFullYear()}-${String(d.getMonth() + 1).padStart(2, '0')}-${String(d.getDate()).padStart(2, '0')}`;
  },
  // The transcript queued by a tester (POST /stub/asr), else "": speech recognition can't be had here.
  takeTranscript() { return store.transcripts.shift() || ''; },
};

function resetStore() {
  store = { ids: {}, tokens: {}, transcripts: [] };
  for (const fn of seeders) fn(store);
}

function userInfo(u) {
  return { id: u.id, username: u.username, doctorName: u.name, roleName: u.roleName, isAdmin: u.isAdmin };
}

app.seed(s => {
  s.users = [
    { id: 1, username: 'zhangsan', password: '123456', name: '张三', roleName: '住院医师', isAdmin: false, title: '住院医师', group: '一组', reviewer: false },
    { id: 2, username: 'lisi', password: '123456', name: '李四', roleName: '主任医师', isAdmin: true, title: '主任医师', group: '一组', reviewer: true },
    { id: 3, username: 'wangwu', password: '123456', name: '王五', roleName: '主治医师', isAdmin: false, title: '主治医师', group: '二组', reviewer: true },
    { id: 4, username: 'zhaoliu', password: '123456', name: '赵六', roleName: '住院医师', isAdmin: false, title: '住院医师', group: '二组', reviewer: false },
  ];
  s.campuses = [{ key: 'longxi', name: '龙溪院区' }, { key: 'beiyuan', name: '北院区' }];
  s.zones = {
    longxi: [{ key: 'A', name: '手术一区', type: 'op' }, { key: 'B', name: '手术二区', type: 'op' }, { key: 'D', name: '夜班', type: 'duty' }],
    beiyuan: [{ key: 'A', name: '门诊麻醉', type: 'op' }, { key: 'D', name: '夜班', type: 'duty' }],
  };
  s.rules = { opPoints: { '全麻': 1.5, '椎管内麻醉': 1, '神经阻滞': 0.8, '镇静': 0.5 }, workPointPerHour: 0.1, gastroPoint: 0.2, stellatePoint: 0.3 };
  // Records, as POST /api/works/batch and /api/cases keep them (see routes/works.js):
  //   works: { id, user_id, date, start_time, end_time, end_date, is_duty, is_call_back, is_weekend_op, extra_reason,
  //            rest_intervals, official_intervals, extra_intervals: [{ start: 'YYYY-MM-DD HH:MM', end, reason }],
  //            audit_user_id, audit_status: 'pending'|'approved'|'rejected', audit_note, audit_by }
  //   cases: { id, user_id, date, cases_data: [{ start, end, ops: [name], doctors: [{ id, name, start, end }] }],
  //            gastro_count, stellate_count, quick_text, audit_user_id, audit_status, audit_note, audit_by }
  s.works = []; s.cases = [];
  // todos: { id, user_id, title, note, dueAt, done, createdAt }
  s.todos = [];
  // schedule[campus][YYYY-MM-DD][zoneKey] = doctor id, filled for this month and the next
  s.schedule = {};
  const d = new Date(); d.setDate(1);
  const end = new Date(d.getFullYear(), d.getMonth() + 2, 1);
  for (let i = 0; d < end; i++, d.setDate(d.getDate() + 1)) {
    const date = `${d.getFullYear()}-${String(d.getMonth() + 1).padStart(2, '0')}-${String(d.getDate()).padStart(2, '0')}`;
    for (const c of s.campuses) {
      const day = ((s.schedule[c.key] = s.schedule[c.key] || {})[date] = {});
      s.zones[c.key].forEach((z, k) => { if ((i + k) % 5 !== 4) day[z.key] = s.users[(i + k) % s.users.length].id; });
    }
  }
});

// Hours of a work record: end less start, less its rest intervals ('YYYY-MM-DD HH:MM' strings).
app.workHours = w => {
  const t = (date, hm) => new Date(`${date}T${hm}:00`).getTime();
  const span = v => Math.max(0, (new Date(v.end.replace(' ', 'T')) - new Date(v.start.replace(' ', 'T'))) / 3600000);
  let h = (t(w.end_date || w.date, w.end_time) - t(w.date, w.start_time)) / 3600000;
  if (h <= 0) h += 24;
  for (const r of w.rest_intervals || []) h -= span(r);
  return Math.round(Math.max(0, h) * 100) / 100;
};
app.workPoints = w => Math.round(app.workHours(w) * store.rules.workPointPerHour * 100) / 100;
app.casePoints = c => {
  const r = store.rules;
  let p = c.gastro_count * r.gastroPoint + c.stellate_count * r.stellatePoint;
  for (const item of c.cases_data || []) for (const op of item.ops || []) p += r.opPoints[op] || 0;
  return Math.round(p * 100) / 100;
};

app.on('POST', '/api/login', ({ body }) => {
  const u = store.users.find(x => x.username === String(body.username || '').trim());
  if (!u || u.password !== body.password) app.fail(401, '用户名或密码错误');
  const token = 't' + u.id + '-' + Math.random().toString(36).slice(2);
  store.tokens[token] = u.id;
  return { token, user: userInfo(u) };
});

app.on('GET', '/api/whoami', ({ me }) => userInfo(me));

app.on('POST', '/stub/reset', () => { resetStore(); return { ok: true }; });
app.on('POST', '/stub/asr', ({ body }) => { store.transcripts.push(String(body.text || '')); return { ok: true }; });

const routesDir = path.join(__dirname, 'routes');
for (const f of fs.existsSync(routesDir) ? fs.readdirSync(routesDir).sort() : []) {
  if (f.endsWith('.js')) require(path.join(__dirname, 'routes', f))(app);
}
resetStore();

function send(res, status, data) {
  if (Buffer.isBuffer(data)) {
    res.writeHead(status, { 'Content-Type': data.type || 'application/octet-stream', 'Content-Length': data.length });
    return res.end(data);
  }
  const text = JSON.stringify(data === undefined ? {} : data);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(text) });
  res.end(text);
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', c => chunks.push(c));
  req.on('end', async () => {
    const url = new URL(req.url, 'http://stub');
    const raw = Buffer.concat(chunks);
    let body = raw;
    if ((req.headers['content-type'] || '').startsWith('application/json')) {
      try { body = JSON.parse(raw.toString('utf8') || '{}'); } catch { return send(res, 400, { error: '请求体不是 JSON' }); }
    }
    let matched = false;
    for (const r of routes) {
      const m = r.re.exec(url.pathname);
      if (!m) continue;
      matched = true;
      if (r.method !== req.method) continue;
      const params = {};
      r.names.forEach((n, i) => { params[n] = decodeURIComponent(m[i + 1]); });
      try {
        const ctx = { req, body, raw, params, query: Object.fromEntries(url.searchParams), headers: req.headers };
        const auth = (req.headers.authorization || '').replace(/^Bearer /, '');
        ctx.me = app.user(store.tokens[auth]);
        const open = url.pathname === '/api/login' || url.pathname.startsWith('/stub/') || url.pathname.startsWith('/files/')
          || (req.method === 'GET' && url.pathname === '/api/news') || url.pathname === '/';
        if (!ctx.me && !open) app.fail(401, '未登录或登录已过期');
        return send(res, 200, await r.fn(ctx));
      } catch (e) {
        return send(res, e.status || 500, { error: e.message || '服务器错误' });
      }
    }
    send(res, matched ? 405 : 404, { error: matched ? '方法不支持' : '接口不存在' });
  });
});

server.listen(Number(process.argv[2] || 8787), '127.0.0.1', () => {
  console.log('listening ' + server.address().port);
});
