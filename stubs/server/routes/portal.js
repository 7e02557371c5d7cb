// Stand-in for the department's web portal (not the real one): GET / answers a tiny page that
// WebShellActivity shows, with a button for the app's local wake (window.LocalWake).
'use strict';
const page = `<!doctype html><html><head><meta charset="utf-8"><title>麻醉科门户</title></head><body>
<h3>麻醉科门户</h3><p id="s">本地唤醒未开启</p>
<button onclick="document.getElementById('s').textContent = window.LocalWake && LocalWake.start() ? '正在听「小麻」…' : '本地唤醒不可用'">本地唤醒</button>
<script>window.onLocalWake = () => { document.getElementById('s').textContent = '已唤醒'; };</script>
</body></html>`;

module.exports = app => {
  app.on('GET', '/', () => {
    const buf = Buffer.from(page, 'utf8');
    buf.type = 'text/html; charset=utf-8';
    return buf;
  });
};
