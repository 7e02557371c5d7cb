// Stand-in for the department's server (not the real one): work and surgery records of the signed-in
// doctor, the reviewers, doctors and rules the entry form needs, and submitting a record for review.
// Records keep the shapes written in server.js; they start pending with the chosen reviewer.
'use strict';

module.exports = app => {
  const s = () => app.store;
  const HM = /^(\d{1,2}):(\d{2})$/;
  const pad = hm => { const m = HM.exec(hm || ''); return m ? `${m[1].padStart(2, '0')}:${m[2]}` : null; };
  const nextDay = date => {
    const d = new Date(`${date}T12:00:00`); d.setDate(d.getDate() + 1);
    return `${d.getFullYear()}-${String(d.getMonth() + 1).padStart(2, '0')}-${String(d.getDate()).padStart(2, '0')}`;
  };
  const reviewer = id => {
    const u = app.user(id);
    if (!u || !u.reviewer) app.fail(400, '请选择审核人');
    return u;
  };
  const intervals = list => (Array.isArray(list) ? list : []).map(v => ({
    start: String(v.start || ''), end: String(v.end || ''), reason: String(v.reason || ''),
  }));
  const own = (list, me) => list.filter(r => r.user_id === me.id)
    .sort((a, b) => (b.date > a.date ? 1 : b.date < a.date ? -1 : b.id - a.id))
    .map(r => ({ ...r, doctor_name: me.name }));
  const mine = (list, id, me) => {
    const r = list.find(x => x.id === Number(id) && x.user_id === me.id);
    if (!r) app.fail(404, '记录不存在');
    return r;
  };
  const resubmit = (r, body) => {
    const u = reviewer(body.reviewerId);
    if (r.audit_status === 'approved') app.fail(400, '已通过的记录不能重新提交');
    Object.assign(r, { audit_status: 'pending', audit_user_id: u.id, audit_by: u.name, audit_note: '' });
    return { ok: true };
  };

  app.on('GET', '/api/reviewers', () =>
    s().users.filter(u => u.reviewer).map(u => ({ userId: u.id, username: u.username, name: u.name })));
  app.on('GET', '/api/doctors', () =>
    s().users.map(u => ({ id: u.id, name: u.name, title: u.title, group: u.group })));
  app.on('GET', '/api/rules', () => ({ rules: s().rules }));

  app.on('GET', '/api/works', ({ me }) => own(s().works, me));
  app.on('GET', '/api/cases', ({ me }) => own(s().cases, me));

  app.on('POST', '/api/works/batch', ({ body, me }) => {
    const list = Array.isArray(body.list) ? body.list : [];
    if (!list.length) app.fail(400, '至少填一张工时卡');
    const made = list.map((w, i) => {
      const start = pad(w.start_time), end = pad(w.end_time);
      if (!/^\d{4}-\d{2}-\d{2}$/.test(w.date || '') || !start || !end) app.fail(400, `第 ${i + 1} 张卡日期或时间格式不对`);
      const u = reviewer(w.audit_user_id);
      const extra = intervals(w.extra_intervals);
      return {
        user_id: me.id, date: w.date, start_time: start, end_time: end,
        end_date: end <= start ? nextDay(w.date) : w.date,
        is_duty: !!w.is_duty, is_call_back: !!w.is_call_back, is_weekend_op: !!w.is_weekend_op,
        extra_reason: extra.map(v => v.reason).filter(Boolean).join('、'),
        rest_intervals: intervals(w.rest_intervals), official_intervals: intervals(w.official_intervals), extra_intervals: extra,
        audit_user_id: u.id, audit_status: 'pending', audit_note: '', audit_by: u.name,
      };
    });
    const ids = made.map(w => { w.id = app.nextId('work'); s().works.push(w); return w.id; });
    return { ids };
  });

  app.on('DELETE', '/api/works/:id', ({ params, me }) => {
    const r = mine(s().works, params.id, me);
    s().works.splice(s().works.indexOf(r), 1);
    return { ok: true };
  });
  app.on('POST', '/api/works/:id/submit-review', ({ params, body, me }) => resubmit(mine(s().works, params.id, me), body));

  app.on('POST', '/api/cases', ({ body, me }) => {
    if (!/^\d{4}-\d{2}-\d{2}$/.test(body.date || '')) app.fail(400, '手术日期格式应为 YYYY-MM-DD');
    const u = reviewer(body.audit_user_id);
    const items = (Array.isArray(body.cases_data) ? body.cases_data : []).map(c => ({
      start: String(c.start || ''), end: String(c.end || ''),
      ops: (c.ops || []).map(String),
      doctors: (c.doctors || []).map(d => ({ id: Number(d.id), name: String(d.name || ''), start: String(d.start || ''), end: String(d.end || '') })),
    }));
    const gastro = Math.max(0, Number(body.gastro_count) || 0), stellate = Math.max(0, Number(body.stellate_count) || 0);
    if (!items.length && !gastro && !stellate) app.fail(400, '请至少完整填写一台手术（项目+参与人），或填写快速例数');
    const quick = [gastro ? `胃肠镜 ${gastro} 例` : '', stellate ? `星状神经节 ${stellate} 例` : ''].filter(Boolean).join('，');
    const c = {
      id: app.nextId('case'), user_id: me.id, date: body.date, cases_data: items,
      gastro_count: gastro, stellate_count: stellate, quick_text: quick,
      audit_user_id: u.id, audit_status: 'pending', audit_note: '', audit_by: u.name,
    };
    s().cases.push(c);
    return { id: c.id };
  });

  app.on('DELETE', '/api/cases/:id', ({ params, me }) => {
    const r = mine(s().cases, params.id, me);
    s().cases.splice(s().cases.indexOf(r), 1);
    return { ok: true };
  });
  app.on('POST', '/api/cases/:id/submit-review', ({ params, body, me }) => resubmit(mine(s().cases, params.id, me), body));
};
