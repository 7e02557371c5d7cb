// Stand-in for the department's server (not the real one): 内线消息 — contacts, private and group
// conversations, uploads, groups with owner/admins/members/notice/settings, join requests.
// Every /api/chat/* call in data/Api.kt, computed from the in-memory store.
//   chatMsgs: { id, from, to (user id, or -groupId), kind, body, mediaUrl, mediaName, mediaMime, mediaSize,
//               mediaDuration, createdAt, recalled, quoteId, card, burnSeconds, burnMode, reads: { uid: time } }
//   chatGroups: { id, name, ownerId, admins: [uid], members: [uid], notice, joinConfirm, allowAllEditName }
//   chatRequests: { id, groupId, userId, inviterId };  chatCleared['uid:peer'] = last message id hidden
//   chatFiles[key] = { buf, type }, served back at /files/chat/key
'use strict';

module.exports = app => {
  app.seed(s => { s.chatMsgs = []; s.chatGroups = []; s.chatRequests = []; s.chatCleared = {}; s.chatFiles = {}; });
  const st = () => app.store;
  const name = id => (app.user(id) || {}).name || '';

  function group(gid, me) {
    const g = st().chatGroups.find(x => x.id === Number(gid));
    if (!g) app.fail(404, '群不存在');
    if (me && !g.members.includes(me.id)) app.fail(403, '你不在该群中');
    return g;
  }
  function roles(g, uid) {
    const isOwner = g.ownerId === uid, isAdmin = g.admins.includes(uid), canManage = isOwner || isAdmin;
    return { isOwner, isAdmin, canManage, canRename: canManage || g.allowAllEditName, canSetAdmin: isOwner };
  }
  const recipients = m => m.to < 0 ? (st().chatGroups.find(g => g.id === -m.to) || { members: [] }).members.filter(u => u !== m.from) : [m.to];

  // The burn clock starts at the first recipient's read ('each': a recipient's own read, for that recipient).
  function burnAt(m, uid) {
    if (!m.burnSeconds) return 0;
    if (m.burnMode === 'each' && uid !== m.from) return m.reads[uid] ? m.reads[uid] + m.burnSeconds * 1000 : 0;
    const t = Object.entries(m.reads).filter(([u]) => Number(u) !== m.from).map(([, v]) => v);
    return t.length ? Math.min(...t) + m.burnSeconds * 1000 : 0;
  }
  const inConv = (m, uid, peer) => peer < 0 ? m.to === peer : (m.from === uid && m.to === peer) || (m.from === peer && m.to === uid);
  function conversation(uid, peer) {
    const cut = st().chatCleared[uid + ':' + peer] || 0, now = app.now();
    return st().chatMsgs.filter(m => inConv(m, uid, peer) && m.id > cut && !(burnAt(m, uid) && burnAt(m, uid) <= now));
  }
  const preview = m => m.recalled ? '[已撤回]' : m.kind === 'voice' ? '[语音]' : m.kind === 'image' ? '[图片]' : m.body;

  function msgOut(m, uid) {
    const q = m.quoteId && st().chatMsgs.find(x => x.id === m.quoteId);
    const rec = recipients(m);
    const gone = m.recalled;
    return {
      id: m.id, mine: m.from === uid, senderId: m.from, senderName: name(m.from), body: gone ? '' : m.body, kind: m.kind,
      mediaUrl: gone ? '' : m.mediaUrl, mediaName: gone ? '' : m.mediaName, mediaMime: m.mediaMime, mediaSize: m.mediaSize,
      mediaDuration: m.mediaDuration, createdAt: m.createdAt, recalled: m.recalled,
      quote: q ? { id: q.id, text: preview(q), sender: name(q.from) } : null, card: gone ? null : m.card,
      burnSeconds: m.burnSeconds, burnMode: m.burnMode, burnAt: burnAt(m, uid),
      readCount: rec.filter(u => m.reads[u]).length, readTotal: rec.length,
    };
  }
  function summary(uid, peer) {
    const list = conversation(uid, peer);
    const last = list[list.length - 1];
    return {
      unread: list.filter(m => m.from !== uid && !m.reads[uid] && !m.recalled).length,
      last: last ? { body: last.recalled ? '' : last.body, kind: last.recalled ? 'recall' : last.kind, createdAt: last.createdAt } : null,
    };
  }
  const groupContact = (g, uid) => ({ id: -g.id, name: g.name, memberCount: g.members.length, ownerId: g.ownerId, notice: g.notice, ...summary(uid, -g.id) });

  app.on('GET', '/api/chat/contacts', ({ me }) => ({
    contacts: st().users.filter(u => u.id !== me.id).map(u => ({ id: u.id, name: u.name, username: u.username, title: u.title, ...summary(me.id, u.id) })),
    groups: st().chatGroups.filter(g => g.members.includes(me.id)).map(g => groupContact(g, me.id)),
  }));

  function peerOf(me, to) {
    to = Number(to);
    if (to < 0) group(-to, me);
    else if (!app.user(to) || to === me.id) app.fail(400, '联系人不存在');
    return to;
  }

  app.on('GET', '/api/chat/messages', ({ me, query }) => ({ messages: conversation(me.id, peerOf(me, query.with)).map(m => msgOut(m, me.id)) }));

  app.on('POST', '/api/chat/messages', ({ me, body }) => {
    const to = peerOf(me, body.to), kind = String(body.kind || 'text'), text = String(body.text || '');
    if (kind === 'text' && !text.trim()) app.fail(400, '消息不能为空');
    if (kind !== 'text' && !body.mediaUrl) app.fail(400, '缺少文件');
    const quoteId = Number(body.quoteId) || 0;
    if (quoteId && !conversation(me.id, to).some(m => m.id === quoteId)) app.fail(400, '引用的消息不存在');
    const m = {
      id: app.nextId('chatMsg'), from: me.id, to, kind, body: text, mediaUrl: String(body.mediaUrl || ''),
      mediaName: String(body.mediaName || ''), mediaMime: String(body.mediaMime || ''), mediaSize: Number(body.mediaSize) || 0,
      mediaDuration: Number(body.mediaDuration) || 0, createdAt: app.now(), recalled: false, quoteId,
      card: body.card && typeof body.card === 'object' ? body.card : null,
      burnSeconds: Math.max(0, Number(body.burnSeconds) || 0), burnMode: body.burnMode === 'each' ? 'each' : 'first', reads: {},
    };
    st().chatMsgs.push(m);
    return { message: msgOut(m, me.id) };
  });

  app.on('POST', '/api/chat/read', ({ me, body }) => {
    const now = app.now();
    const list = conversation(me.id, peerOf(me, body.with)).filter(m => m.from !== me.id && !m.reads[me.id]);
    list.forEach(m => { m.reads[me.id] = now; });
    return { ok: true, count: list.length };
  });

  app.on('POST', '/api/chat/messages/:id/recall', ({ me, params }) => {
    const m = st().chatMsgs.find(x => x.id === Number(params.id));
    if (!m) app.fail(404, '消息不存在');
    if (m.from !== me.id) app.fail(403, '只能撤回自己的消息');
    m.recalled = true;
    return { ok: true };
  });

  app.on('POST', '/api/chat/upload', ({ raw, query, headers }) => {
    if (!raw.length) app.fail(400, '文件为空');
    const fileName = decodeURIComponent(String(headers['x-file-name'] || 'file').replace(/\+/g, ' '));
    const key = app.nextId('chatFile') + '-' + fileName.replace(/[^\w.-]/g, '_');
    st().chatFiles[key] = { buf: Buffer.from(raw), type: String(headers['x-file-type'] || 'application/octet-stream') };
    return { url: '/files/chat/' + key, name: fileName, size: raw.length, kind: String(query.kind || 'file') };
  });

  app.on('GET', '/files/chat/:key', ({ params }) => {
    const f = st().chatFiles[params.key];
    if (!f) app.fail(404, '文件不存在');
    const b = Buffer.from(f.buf); b.type = f.type;
    return b;
  });

  app.on('POST', '/api/chat/conversation/clear', ({ me, body }) => clear(me, body.peer));
  app.on('POST', '/api/chat/conversation/delete', ({ me, body }) => clear(me, body.peer));
  function clear(me, peer) {
    peer = peerOf(me, peer);
    const ids = st().chatMsgs.filter(m => inConv(m, me.id, peer)).map(m => m.id);
    st().chatCleared[me.id + ':' + peer] = Math.max(0, ...ids);
    return { ok: true };
  }

  // ---- groups ----
  app.on('POST', '/api/chat/groups', ({ me, body }) => {
    const ids = (body.memberIds || []).map(Number).filter(id => app.user(id) && id !== me.id);
    const members = [me.id, ...new Set(ids)];
    if (members.length < 2) app.fail(400, '请至少选择一位成员');
    const gname = String(body.name || '').trim() || members.map(name).join('、').slice(0, 30);
    if (gname.length > 30) app.fail(400, '群名最多 30 个字');
    const g = { id: app.nextId('chatGroup'), name: gname, ownerId: me.id, admins: [], members, notice: '', joinConfirm: false, allowAllEditName: false };
    st().chatGroups.push(g);
    return { group: groupContact(g, me.id) };
  });

  app.on('GET', '/api/chat/groups/:gid', ({ me, params }) => {
    const g = group(params.gid, me), r = roles(g, me.id);
    return {
      group: {
        id: g.id, name: g.name, memberCount: g.members.length, ownerId: g.ownerId, notice: g.notice,
        members: g.members.map(id => { const u = app.user(id); return { id, name: u.name, username: u.username, title: u.title, isOwner: id === g.ownerId, isAdmin: g.admins.includes(id) }; }),
      },
      isOwner: r.isOwner, isGroupAdmin: r.isAdmin, canManage: r.canManage, canRename: r.canRename, canSetAdmin: r.canSetAdmin,
      joinConfirm: g.joinConfirm, allowAllEditName: g.allowAllEditName,
    };
  });

  app.on('PUT', '/api/chat/groups/:gid', ({ me, params, body }) => {
    const g = group(params.gid, me), r = roles(g, me.id);
    if (body.name !== undefined) {
      if (!r.canRename) app.fail(403, '没有修改群名的权限');
      const n = String(body.name).trim();
      if (!n || n.length > 30) app.fail(400, '群名需为 1-30 个字');
      g.name = n;
    }
    if (body.notice !== undefined) {
      if (!r.canManage) app.fail(403, '只有群主或管理员可以发布公告');
      if (String(body.notice).length > 500) app.fail(400, '公告最多 500 字');
      g.notice = String(body.notice);
    }
    return { ok: true };
  });

  app.on('POST', '/api/chat/groups/:gid/settings', ({ me, params, body }) => {
    const g = group(params.gid, me);
    if (!roles(g, me.id).canManage) app.fail(403, '只有群主或管理员可以修改设置');
    g.joinConfirm = !!body.joinConfirm; g.allowAllEditName = !!body.allowAllEditName;
    return { ok: true };
  });

  // Members invited by someone who can't manage the group wait for approval while joinConfirm is on.
  app.on('POST', '/api/chat/groups/:gid/members', ({ me, params, body }) => {
    const g = group(params.gid, me), wait = g.joinConfirm && !roles(g, me.id).canManage;
    const added = [], pending = [];
    for (const id of new Set((body.memberIds || []).map(Number))) {
      if (!app.user(id) || g.members.includes(id)) continue;
      if (!wait) { g.members.push(id); added.push(id); continue; }
      if (!st().chatRequests.some(q => q.groupId === g.id && q.userId === id)) {
        st().chatRequests.push({ id: app.nextId('chatRequest'), groupId: g.id, userId: id, inviterId: me.id });
      }
      pending.push(id);
    }
    return { added, pending };
  });

  app.on('POST', '/api/chat/groups/:gid/members/remove', ({ me, params, body }) => {
    const g = group(params.gid, me), r = roles(g, me.id), uid = Number(body.userId);
    if (!g.members.includes(uid)) app.fail(400, '该用户不在群中');
    if (uid === me.id) {
      if (r.isOwner) app.fail(400, '群主不能退群，请解散群聊');
    } else {
      if (!r.canManage) app.fail(403, '只有群主或管理员可以移出成员');
      if (uid === g.ownerId) app.fail(403, '不能移出群主');
      if (g.admins.includes(uid) && !r.isOwner) app.fail(403, '只有群主可以移出管理员');
    }
    g.members = g.members.filter(x => x !== uid); g.admins = g.admins.filter(x => x !== uid);
    return { ok: true };
  });

  app.on('POST', '/api/chat/groups/:gid/admins', ({ me, params, body }) => {
    const g = group(params.gid, me), uid = Number(body.userId);
    if (!roles(g, me.id).canSetAdmin) app.fail(403, '只有群主可以设置管理员');
    if (!g.members.includes(uid) || uid === g.ownerId) app.fail(400, '只能设置群成员为管理员');
    g.admins = g.admins.filter(x => x !== uid);
    if (body.admin) g.admins.push(uid);
    return { ok: true };
  });

  app.on('POST', '/api/chat/groups/:gid/dissolve', ({ me, params }) => {
    const g = group(params.gid, me);
    if (!roles(g, me.id).isOwner) app.fail(403, '只有群主可以解散群聊');
    const s = st();
    s.chatGroups = s.chatGroups.filter(x => x !== g);
    s.chatMsgs = s.chatMsgs.filter(m => m.to !== -g.id);
    s.chatRequests = s.chatRequests.filter(q => q.groupId !== g.id);
    return { ok: true };
  });

  // ---- join requests: waiting for the groups this user owns or administers ----
  app.on('GET', '/api/chat/join-requests', ({ me }) => ({
    requests: st().chatRequests.filter(q => { const g = st().chatGroups.find(x => x.id === q.groupId); return g && roles(g, me.id).canManage; })
      .map(q => ({ id: q.id, groupId: q.groupId, name: name(q.userId), inviter: name(q.inviterId) })),
  }));

  app.on('POST', '/api/chat/join-requests/:id/decide', ({ me, params, body }) => {
    const q = st().chatRequests.find(x => x.id === Number(params.id));
    if (!q) app.fail(404, '申请不存在');
    const g = group(q.groupId, me);
    if (!roles(g, me.id).canManage) app.fail(403, '只有群主或管理员可以审批');
    st().chatRequests = st().chatRequests.filter(x => x !== q);
    if (body.accept && !g.members.includes(q.userId)) g.members.push(q.userId);
    return { ok: true };
  });
};
