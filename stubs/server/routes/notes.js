// Stand-in for the department's server (not the real one): the notes tab's endpoints.
//   /api/notes          the user's notes (search, favourites), kept in the store
//   /api/news           a news feed held in the store; refresh rebuilds it from the store's sources, whose
//                       articles are served by this stand-in itself under /stub/news/:id
//   /api/reader/fetch   really fetches the given URL (Node's http/https) and strips the markup
//   /api/ai/*           PLAIN STAND-INS for the AI model, which can't be had here: every answer is computed
//                       from the input by the fixed rules below (no model, no canned reply); the chat is kept
//                       in the store's history.
'use strict';
const http = require('http');
const https = require('https');

const TEXT_MAX = 20000;          // characters of readable text kept (Api.noteCreate keeps as many)
const BYTES_MAX = 3 * 1024 * 1024;

const chars = s => [...String(s || '')].length;
const excerpt = (s, n) => { const a = [...String(s || '').replace(/\s+/g, ' ').trim()]; return a.length > n ? a.slice(0, n).join('') + '…' : a.join(''); };
const sentences = s => String(s || '').split(/[。！？!?；;\n]+|\.\s+/).map(x => x.trim()).filter(Boolean);

// ---- reader ----
function fetchPage(url, hops = 0) {
  return new Promise((resolve, reject) => {
    const u = new URL(url);
    const req = (u.protocol === 'https:' ? https : http).get(u, {
      headers: { 'User-Agent': 'Mozilla/5.0 (Android) ValnemexReader', Accept: 'text/html,text/plain;q=0.9,*/*;q=0.5' },
      timeout: 10000,
    }, res => {
      if (res.statusCode >= 300 && res.statusCode < 400 && res.headers.location && hops < 5) {
        res.resume();
        return resolve(fetchPage(new URL(res.headers.location, u).href, hops + 1));
      }
      if (res.statusCode >= 400) { res.resume(); return reject(new Error('网页返回 ' + res.statusCode)); }
      const chunks = []; let size = 0; let done = false;
      const finish = () => { if (!done) { done = true; resolve({ url: u.href, type: res.headers['content-type'] || '', body: Buffer.concat(chunks) }); } };
      res.on('data', c => { chunks.push(c); size += c.length; if (size > BYTES_MAX) { finish(); res.destroy(); } });
      res.on('end', finish);
      res.on('error', e => done || reject(e));
    });
    req.on('timeout', () => req.destroy(new Error('连接超时')));
    req.on('error', reject);
  });
}

const ENTITIES = { amp: '&', lt: '<', gt: '>', quot: '"', apos: "'", nbsp: ' ', mdash: '—', ndash: '–', hellip: '…', ldquo: '“', rdquo: '”', lsquo: '‘', rsquo: '’', middot: '·', copy: '©' };
const decodeEntities = s => s.replace(/&(#x[0-9a-f]+|#\d+|[a-z]+);/gi, (m, e) => {
  if (e[0] === '#') { const n = e[1] === 'x' || e[1] === 'X' ? parseInt(e.slice(2), 16) : parseInt(e.slice(1), 10); try { return String.fromCodePoint(n); } catch { return m; } }
  return ENTITIES[e.toLowerCase()] ?? m;
});

function decodeBody(buf, type) {
  const head = buf.subarray(0, 2048).toString('latin1');
  const cs = (/charset=["']?([\w-]+)/i.exec(type) || /<meta[^>]+charset=["']?([\w-]+)/i.exec(head) || [])[1] || 'utf-8';
  try { return new TextDecoder(cs.toLowerCase()).decode(buf); } catch { return buf.toString('utf8'); }
}

// Readable text of an HTML page: title, site name, and the body's text with blocks on their own lines.
function readable(html) {
  const meta = name => {
    const m = new RegExp(`<meta[^>]+(?:property|name)=["']${name}["'][^>]*>`, 'i').exec(html);
    const c = m && /content=["']([^"']*)["']/i.exec(m[0]);
    return c ? decodeEntities(c[1]).trim() : '';
  };
  const tag = t => { const m = new RegExp(`<${t}[^>]*>([\\s\\S]*?)</${t}>`, 'i').exec(html); return m ? decodeEntities(m[1].replace(/<[^>]+>/g, '')).replace(/\s+/g, ' ').trim() : ''; };
  const title = tag('title') || meta('og:title') || tag('h1');
  let body = (/<body[^>]*>([\s\S]*)<\/body>/i.exec(html) || [null, html])[1]
    .replace(/<!--[\s\S]*?-->/g, '')
    .replace(/<(script|style|noscript|svg|template|iframe|head|nav|footer)\b[\s\S]*?<\/\1>/gi, '')
    .replace(/<br\s*\/?>/gi, '\n')
    .replace(/<\/?(p|div|section|article|main|h[1-6]|li|ul|ol|tr|table|blockquote|pre|header|figure|figcaption|dd|dt)\b[^>]*>/gi, '\n')
    .replace(/<[^>]+>/g, '');
  const text = decodeEntities(body).split('\n').map(l => l.replace(/[ \t\r\f\v\u00a0]+/g, ' ').trim()).filter(Boolean).join('\n');
  return { title, site: meta('og:site_name'), text };
}

// ---- news ----
function buildFeed(sources, langs, at, errors) {
  const pick = lang => sources.filter(s => s.lang === lang && langs.includes(lang))
    .flatMap(s => s.items.map(i => ({ ...i, source: s.name, lang })))
    .sort((a, b) => b.date.localeCompare(a.date));
  return { zh: pick('zh'), en: pick('en'), updatedAt: at, errors };
}
// Items carry the stand-in's own address, so "open in reader" stays on this server.
const withUrls = (feed, host) => {
  const fix = list => list.map(i => ({ ...i, url: `http://${host}/stub/news/${i.id}` }));
  return { ...feed, zh: fix(feed.zh), en: fix(feed.en) };
};

// ---- AI stand-ins ----
function chatReply(messages, image) {
  const users = messages.filter(m => m.role === 'user');
  const last = users.length ? users[users.length - 1].content : '';
  let r = `（规则替身回答）收到 ${messages.length} 条消息，最后一条 ${chars(last)} 字：「${excerpt(last, 40)}」。`;
  const q = sentences(last);
  if (q.length > 1) r += `共 ${q.length} 句，第一句是「${excerpt(q[0], 20)}」。`;
  if (users.length > 1) r += `前面你还说过「${excerpt(users[users.length - 2].content, 20)}」。`;
  if (image) {
    const data = String(image.data || '');
    const b64 = data.slice(data.indexOf(',') + 1);
    const mime = (/^data:([^;,]+)/.exec(data) || [null, image.mime || 'image/jpeg'])[1];
    r += `附图一张（${mime}，约 ${Math.max(1, Math.round(b64.length * 3 / 4 / 1024))} KB）。`;
  }
  return r;
}

function assist(task, text, fail) {
  const s = sentences(text);
  if (task === 'summary') return `摘要：${s.slice(0, 2).join('。')}。（原文 ${chars(text)} 字，共 ${s.length} 句）`;
  if (task === 'outline') return s.slice(0, 8).map((x, i) => `${i + 1}. ${excerpt(x, 60)}`).join('\n');
  fail(400, '不支持的任务：' + task);
}

module.exports = app => {
  app.seed(s => {
    // notes: { id, user_id, title, content, sourceUrl, sourceTitle, favorite, createdAt, updatedAt } (ms)
    s.notes = [];
    // aiHistory[userId] = [{ id, role: 'user'|'assistant', content, at }]
    s.aiHistory = {};
    s.newsSources = [
      { name: '麻醉学快讯', lang: 'zh', items: [
        { id: 'zh1', type: '指南', date: app.today(-1), title: '围术期低体温防治专家共识更新', summary: '共识建议全麻超过 30 分钟的患者常规监测核心体温，并在诱导前开始主动保温。' },
        { id: 'zh2', type: '研究', date: app.today(-3), title: '超声引导神经阻滞减少术后阿片类用量', summary: '多中心研究显示，髋部手术患者接受髂筋膜阻滞后 24 小时阿片类用量下降约三成。' },
      ] },
      { name: 'Anesthesia Weekly', lang: 'en', items: [
        { id: 'en1', type: 'Research', date: app.today(0), title: 'Remimazolam for procedural sedation in older adults', summary: 'A randomised trial found fewer hypotension episodes with remimazolam than with propofol.' },
      ] },
      { name: 'Regional Anesthesia Digest', lang: 'en', items: [
        { id: 'en2', type: 'Review', date: app.today(-2), title: 'Erector spinae plane block: where it helps', summary: 'A review of trials in thoracic and abdominal surgery and the evidence for analgesic benefit.' },
      ] },
    ];
    // The feed as last fetched: yesterday morning, when the English sources did not answer.
    const y = new Date(); y.setDate(y.getDate() - 1); y.setHours(7, 30, 0, 0);
    s.news = buildFeed(s.newsSources, ['zh'], y.getTime(), ['Anesthesia Weekly：连接超时', 'Regional Anesthesia Digest：证书无效']);
  });

  // ---- notes ----
  const own = (me, id) => {
    const n = app.store.notes.find(x => x.id === Number(id) && x.user_id === me.id);
    if (!n) app.fail(404, '笔记不存在');
    return n;
  };
  const out = ({ user_id, ...n }) => n;

  app.on('GET', '/api/notes', ({ me, query }) => {
    const q = String(query.q || '').trim().toLowerCase();
    const limit = Math.min(300, Math.max(1, Number(query.limit) || 100));
    const items = app.store.notes
      .filter(n => n.user_id === me.id)
      .filter(n => !q || [n.title, n.content, n.sourceTitle].some(f => f.toLowerCase().includes(q)))
      .filter(n => query.fav !== '1' || n.favorite)
      .sort((a, b) => b.updatedAt - a.updatedAt || b.id - a.id);
    return { items: items.slice(0, limit).map(out) };
  });

  app.on('POST', '/api/notes', ({ me, body }) => {
    const title = String(body.title || '').trim();
    const content = String(body.content || '');
    if (!title && !content.trim()) app.fail(400, '标题和内容不能都为空');
    const now = app.now();
    const n = {
      id: app.nextId('note'), user_id: me.id, title, content,
      sourceUrl: String(body.sourceUrl || ''), sourceTitle: String(body.sourceTitle || ''),
      favorite: !!body.favorite, createdAt: now, updatedAt: now,
    };
    app.store.notes.push(n);
    return { note: out(n) };
  });

  app.on('PUT', '/api/notes/:id', ({ me, params, body }) => {
    const n = own(me, params.id);
    if ('title' in body) n.title = String(body.title).trim();
    if ('content' in body) n.content = String(body.content);
    if ('favorite' in body) n.favorite = !!body.favorite;
    n.updatedAt = app.now();
    return { note: out(n) };
  });

  app.on('DELETE', '/api/notes/:id', ({ me, params }) => {
    const n = own(me, params.id);
    app.store.notes.splice(app.store.notes.indexOf(n), 1);
    return { ok: true };
  });

  // ---- news ----
  app.on('GET', '/api/news', ({ headers }) => withUrls(app.store.news, headers.host));

  app.on('POST', '/api/news/refresh', ({ headers }) => {
    app.store.news = buildFeed(app.store.newsSources, ['zh', 'en'], app.now(), []);
    return { cache: withUrls(app.store.news, headers.host) };
  });

  app.on('GET', '/stub/news/:id', ({ params }) => {
    const s = app.store.newsSources.find(x => x.items.some(i => i.id === params.id));
    if (!s) app.fail(404, '文章不存在');
    const i = s.items.find(x => x.id === params.id);
    const esc = t => t.replace(/&/g, '&amp;').replace(/</g, '&lt;');
    const buf = Buffer.from(`<!doctype html><html><head><meta charset="utf-8"><meta property="og:site_name" content="${esc(s.name)}">`
      + `<title>${esc(i.title)}</title></head><body><h1>${esc(i.title)}</h1><p>${esc(i.date)} · ${esc(i.type)}</p><p>${esc(i.summary)}</p></body></html>`, 'utf8');
    buf.type = 'text/html; charset=utf-8';
    return buf;
  });

  // ---- reader ----
  app.on('GET', '/api/reader/fetch', async ({ query }) => {
    let url = String(query.url || '').trim();
    if (url && !/^[a-z][a-z0-9+.-]*:\/\//i.test(url)) url = 'https://' + url;
    let u;
    try { u = new URL(url); } catch { u = null; }
    if (!u || !/^https?:$/.test(u.protocol) || !u.hostname) app.fail(400, '网址无效，请输入 http:// 或 https:// 开头的网址');
    let page;
    try { page = await fetchPage(u.href); } catch (e) { app.fail(502, '无法打开该网址：' + (e.message || e.code || '未知错误')); }
    const type = page.type.toLowerCase();
    if (type && !type.startsWith('text/') && !type.includes('html') && !type.includes('xml')) app.fail(415, '这不是网页，无法阅读（' + type.split(';')[0] + '）');
    const raw = decodeBody(page.body, page.type);
    const doc = type.startsWith('text/plain') ? { title: '', site: '', text: raw.trim() } : readable(raw);
    const all = [...doc.text];
    const host = new URL(page.url).hostname;
    return {
      title: doc.title || host, site: doc.site || host,
      text: all.slice(0, TEXT_MAX).join(''), truncated: all.length > TEXT_MAX, url: page.url,
    };
  });

  // ---- AI (plain rule-based stand-ins, see the top of this file) ----
  const history = me => (app.store.aiHistory[me.id] = app.store.aiHistory[me.id] || []);

  app.on('POST', '/api/ai/chat', ({ me, body }) => {
    const messages = (Array.isArray(body.messages) ? body.messages : [])
      .map(m => ({ role: m && m.role === 'assistant' ? 'assistant' : 'user', content: String((m && m.content) || '') }));
    const last = messages.filter(m => m.role === 'user').pop();
    if (!last || !last.content.trim()) app.fail(400, '消息为空');
    const image = body.image && body.image.data ? body.image : null;
    const reply = chatReply(messages, image);
    const h = history(me);
    h.push({ id: app.nextId('ai'), role: 'user', content: last.content + (image ? ' [图片]' : ''), at: app.now() });
    h.push({ id: app.nextId('ai'), role: 'assistant', content: reply, at: app.now() });
    return { reply };
  });

  app.on('GET', '/api/ai/history', ({ me, query }) => {
    const limit = Math.max(1, Number(query.limit) || 60);
    return { items: history(me).slice(-limit) };
  });

  app.on('DELETE', '/api/ai/history', ({ me }) => { app.store.aiHistory[me.id] = []; return { ok: true }; });

  app.on('POST', '/api/ai/assist', ({ body }) => {
    const text = String(body.text || '');
    if (!text.trim()) app.fail(400, '内容为空');
    return { result: assist(String(body.task || ''), text, app.fail) };
  });
};
