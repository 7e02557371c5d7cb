// Stand-in for the department's server (not the real one): the month duty schedule of one campus
// (GET /api/schedule?month=YYYY-MM&campus=) and swapping two slots (POST /api/schedule/swap), over
// store.schedule[campus][YYYY-MM-DD][zoneKey] = doctor id.
'use strict';

const WEEKDAYS = ['周日', '周一', '周二', '周三', '周四', '周五', '周六'];
const pad = n => String(n).padStart(2, '0');

module.exports = app => {
  const campusOf = key => {
    const c = app.store.campuses.find(x => x.key === key);
    if (!c) app.fail(404, '没有这个院区');
    return c;
  };
  const zoneOf = (campus, key) => {
    const z = app.store.zones[campus].find(x => x.key === key);
    if (!z) app.fail(404, '没有这个排班区域');
    return z;
  };

  // One row a day: row_no is the day of the month; entries are keyed "rowNo|zoneKey".
  app.on('GET', '/api/schedule', ({ query }) => {
    const m = /^(\d{4})-(\d{2})$/.exec(query.month || app.today().slice(0, 7));
    if (!m || +m[2] < 1 || +m[2] > 12) app.fail(400, '月份格式应为 YYYY-MM');
    const year = +m[1], month = +m[2];
    const campus = campusOf(query.campus || app.store.campuses[0].key);
    const days = app.store.schedule[campus.key] || {};
    const rows = [], entries = {};
    const last = new Date(year, month, 0).getDate();
    for (let d = 1; d <= last; d++) {
      const wd = new Date(year, month - 1, d).getDay();
      rows.push({ row_no: d, dates: [d], weekday: WEEKDAYS[wd], isWeekend: wd === 0 || wd === 6, dayLabel: `${d}日` });
      const day = days[`${year}-${pad(month)}-${pad(d)}`] || {};
      for (const [zoneKey, id] of Object.entries(day)) {
        entries[`${d}|${zoneKey}`] = { doctor_id: id, doctor_name: (app.user(id) || {}).name || '' };
      }
    }
    return {
      key: `${campus.key}-${year}-${pad(month)}`, year, month, campus: campus.key, campusName: campus.name,
      campuses: app.store.campuses, zones: app.store.zones[campus.key], rows, entries,
    };
  });

  app.on('POST', '/api/schedule/swap', ({ body }) => {
    const slot = s => {
      s = s || {};
      if (!/^\d{4}-\d{2}-\d{2}$/.test(s.date || '')) app.fail(400, '日期格式应为 YYYY-MM-DD');
      const campus = campusOf(s.campus);
      const zone = zoneOf(campus.key, s.zoneKey);
      const day = ((app.store.schedule[campus.key] = app.store.schedule[campus.key] || {})[s.date] =
        app.store.schedule[campus.key][s.date] || {});
      return { s, zone, day, id: day[zone.key] };
    };
    const a = slot(body.from), b = slot(body.to);
    if (a.day === b.day && a.zone === b.zone) app.fail(400, '请选择两个不同的格子');
    if (a.id === undefined && b.id === undefined) app.fail(400, '两个格子都没有排班');
    const put = (x, id) => { if (id === undefined) delete x.day[x.zone.key]; else x.day[x.zone.key] = id; };
    put(a, b.id); put(b, a.id);
    const who = id => (id === undefined ? '空' : (app.user(id) || {}).name || '');
    return { message: `已换班：${a.s.date} ${a.zone.name} ${who(a.id)} ⇄ ${b.s.date} ${b.zone.name} ${who(b.id)}` };
  });
};
