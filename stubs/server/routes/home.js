// Stand-in for the department's server (not the real one): the home page's parts. The caller's month
// summary (GET /api/my-month-summary?month=YYYY-MM) computed from its store.works and store.cases of
// that month, today's duty of one campus (GET /api/schedule/today?campus=) from store.schedule, and
// the caller's todos (GET/POST /api/todos, PUT/DELETE /api/todos/:id) over store.todos.
'use strict';

const WEEKDAYS = ['周日', '周一', '周二', '周三', '周四', '周五', '周六'];
const round2 = x => Math.round(x * 100) / 100;
const minutes = hm => { const [h, m] = String(hm || '0:0').split(':').map(Number); return h * 60 + m; };

module.exports = app => {
  // Rejected records don't count; pending and approved ones do.
  const monthOf = (list, me, month) =>
    list.filter(r => r.user_id === me.id && String(r.date).startsWith(month) && r.audit_status !== 'rejected');

  app.on('GET', '/api/my-month-summary', ({ me, query }) => {
    const month = query.month || app.today().slice(0, 7);
    if (!/^\d{4}-(0[1-9]|1[0-2])$/.test(month)) app.fail(400, '月份格式应为 YYYY-MM');
    const works = monthOf(app.store.works, me, month);
    const cases = monthOf(app.store.cases, me, month);
    // The latest end: an end on the next day (end_date after date, or an end at or before the start)
    // is later than any same-day end; ties go to the later date.
    let latestEnd = null, best = -1;
    for (const w of works) {
      const crossDay = (w.end_date && w.end_date > w.date) || minutes(w.end_time) <= minutes(w.start_time);
      const at = (crossDay ? 1440 : 0) + minutes(w.end_time);
      if (at > best || (at === best && w.date > latestEnd.date)) {
        best = at;
        latestEnd = { date: w.date, time: w.end_time, crossDay: !!crossDay };
      }
    }
    const h = new Date().getHours();
    const part = h < 11 ? '上午好' : h < 13 ? '中午好' : h < 18 ? '下午好' : '晚上好';
    return {
      month,
      workDays: new Set(works.map(w => w.date)).size,
      hours: round2(works.reduce((s, w) => s + app.workHours(w), 0)),
      caseCount: cases.reduce((s, c) => s + (c.cases_data || []).length, 0),
      workPts: round2(works.reduce((s, w) => s + app.workPoints(w), 0)),
      casePts: round2(cases.reduce((s, c) => s + app.casePoints(c), 0)),
      latestEnd,
      greeting: `${part}，${me.name}`,
    };
  });

  app.on('GET', '/api/schedule/today', ({ query }) => {
    const campus = app.store.campuses.find(c => c.key === (query.campus || app.store.campuses[0].key));
    if (!campus) app.fail(404, '没有这个院区');
    const date = app.today();
    const day = (app.store.schedule[campus.key] || {})[date] || {};
    return {
      date,
      weekday: WEEKDAYS[new Date(`${date}T00:00:00`).getDay()],
      campusName: campus.name,
      assignments: app.store.zones[campus.key].map(z => ({
        key: z.key, name: z.name, doctor_name: (app.user(day[z.key]) || {}).name || '', type: z.type,
      })),
    };
  });

  const view = t => ({ id: t.id, title: t.title, note: t.note, dueAt: t.dueAt, done: t.done });
  const own = (me, id) => {
    const t = app.store.todos.find(x => x.id === Number(id) && x.user_id === me.id);
    if (!t) app.fail(404, '待办不存在');
    return t;
  };

  app.on('GET', '/api/todos', ({ me }) => {
    const list = app.store.todos.filter(t => t.user_id === me.id);
    return { list: list.map(view), done: list.filter(t => t.done).length };
  });

  app.on('POST', '/api/todos', ({ me, body }) => {
    const title = String(body.title || '').trim();
    if (!title) app.fail(400, '待办内容不能为空');
    const t = {
      id: app.nextId('todos'), user_id: me.id, title, note: String(body.note || ''),
      dueAt: Number(body.dueAt) || 0, done: false, createdAt: app.now(),
    };
    app.store.todos.push(t);
    return { id: t.id };
  });

  app.on('PUT', '/api/todos/:id', ({ me, params, body }) => {
    const t = own(me, params.id);
    if (body.done !== undefined) t.done = !!body.done;
    return view(t);
  });

  app.on('DELETE', '/api/todos/:id', ({ me, params }) => {
    const t = own(me, params.id);
    app.store.todos.splice(app.store.todos.indexOf(t), 1);
    return { ok: true };
  });
};
