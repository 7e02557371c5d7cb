// Stand-in for the department's server (not the real one): the reviewer's side of work and surgery
// records. GET /api/reviews lists the pending records whose chosen reviewer is the caller, with the
// points the rules give; POST /api/works/:id/review and /api/cases/:id/review approve or reject one.
'use strict';

module.exports = app => {
  const named = (rec, points) => ({ ...rec, doctor_name: (app.user(rec.user_id) || {}).name || '', points });
  const mine = (list, me) => list.filter(r => r.audit_user_id === me.id && r.audit_status === 'pending');

  app.on('GET', '/api/reviews', ({ me }) => ({
    works: mine(app.store.works, me).map(w => named(w, app.workPoints(w))),
    cases: mine(app.store.cases, me).map(c => named(c, app.casePoints(c))),
  }));

  const review = list => ({ params, body, me }) => {
    const rec = app.store[list].find(r => r.id === Number(params.id));
    if (!rec) app.fail(404, '记录不存在');
    if (rec.audit_user_id !== me.id) app.fail(403, '这条记录不由你审核');
    if (rec.audit_status !== 'pending') app.fail(400, '这条记录已审核过');
    const note = String(body.note || '').trim();
    if (body.action === 'approve') rec.audit_status = 'approved';
    else if (body.action === 'reject') {
      if (!note) app.fail(400, '驳回请填写原因');
      rec.audit_status = 'rejected';
    } else app.fail(400, '未知的审核操作');
    rec.audit_note = note;
    rec.audit_by = me.name;
    return { ok: true, audit_status: rec.audit_status };
  };
  app.on('POST', '/api/works/:id/review', review('works'));
  app.on('POST', '/api/cases/:id/review', review('cases'));
};
