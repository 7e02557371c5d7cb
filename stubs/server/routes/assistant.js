// Stand-in for the department's server (not the real one): the voice assistant's endpoints.
//   /api/voice/asr           PLAIN STAND-IN for speech recognition, which can't be had here: it answers the
//                            transcript a tester queued with POST /stub/asr (app.takeTranscript()), else "".
//                            The same for mode "wake" (a wake-word segment) and a normal turn.
//   /api/assistant/say       PLAIN STAND-IN for the assistant model: fixed rules on the heard text, no model and
//                            no canned reply. A page name gives a navigate action with that page's path; 添加待办 X
//                            gives a confirm action (token + preview) kept pending in the store; 记录工作 … gives a
//                            draft action (the spoken text WorkVoiceParser reads) opening /work; else a plain answer.
//   /api/assistant/confirm   runs (ok) or drops (not ok) a pending action; an unknown token is an error.
// Action types the app reads (AssistantTurn): a url → MainShell routes it; a token → the confirm dialog.
'use strict';

// Page names → the paths MainShell's route() understands. Longer names first.
const PAGES = [
  [/AI助手|AI对话|问AI/i, '/toolbox?tab=ai', 'AI 对话'],
  [/待办/, '/todos', '待办'],
  [/排班|班表|值班表/, '/schedule', '排班'],
  [/审核|审批/, '/review', '审核'],
  [/工作记录|工时|记录页/, '/work', '工作记录'],
  [/消息|聊天|群聊/, '/chat', '消息'],
  [/工具箱|工具/, '/toolbox', '工具箱'],
  [/笔记/, '/notes', '笔记'],
  [/资讯|新闻/, '/news', '资讯'],
  [/首页|工作台|门户/, '/portal', '工作台'],
  [/后台管理|权限管理/, '/admin', '后台管理'],
];

const ADD_TODO = /^(?:请|帮我)?(?:添加|新建|新增|加个?|记个?)待办(?:事项)?[：:，,。\s]*(.*)$/;
const LOG_WORK = /(?:记录|登记|填报?|记)(?:一下)?(?:工作|工时|上班)[：:，,。\s]*(.*)$/;
const OPEN = /打开|进入|去|看看|查看|切到|跳到|显示/;

module.exports = app => {
  app.seed(s => { s.assistantPending = {}; });

  app.on('POST', '/api/voice/asr', ({ body }) => {
    if (!body || !body.audio) app.fail(400, '没有收到音频');
    return { text: app.takeTranscript(), mode: body.mode || '' };
  });

  app.on('POST', '/api/assistant/say', ({ body, me }) => {
    const text = String((body && body.text) || '').trim();
    if (!text) app.fail(400, '没有听到内容');

    const todo = ADD_TODO.exec(text);
    if (todo) {
      const title = todo[1].replace(/[。.!！]+$/, '').trim();
      if (!title) return { say: '要添加什么待办？请说「添加待办」加上内容', detail: '', heard: text, actions: [] };
      const token = 'act' + app.nextId('assistantAction') + '-' + Math.random().toString(36).slice(2, 8);
      app.store.assistantPending[token] = { user_id: me.id, kind: 'todo', title };
      return {
        say: `要添加待办「${title}」，请确认`,
        detail: `准备添加待办：${title}。确认后才会保存。`,
        heard: text,
        actions: [{ type: 'confirm', token, preview: `添加待办：${title}` }],
      };
    }

    const work = LOG_WORK.exec(text);
    if (work) {
      const draft = work[1].trim() || text;
      return {
        say: '已按你说的生成工作记录草稿，请核对后提交',
        detail: `工作记录草稿：${draft}`,
        heard: text,
        actions: [{ type: 'draft', url: '/work', draft }],
      };
    }

    const page = PAGES.find(([re]) => re.test(text));
    if (page && (OPEN.test(text) || text.replace(/[，,。！!？?\s]/g, '').length <= 6)) {
      return { say: `好的，打开${page[2]}`, detail: '', heard: text, actions: [{ type: 'navigate', url: page[1] }] };
    }

    return {
      say: `听到了「${text}」，这件事我还办不了`,
      detail: `听到了「${text}」。我能做的：打开页面（如「打开待办」「打开排班」），添加待办（如「添加待办 买药」），记录工作（如「记录工作 今天8点到17点」）。`,
      heard: text,
      actions: [],
    };
  });

  app.on('POST', '/api/assistant/confirm', ({ body, me }) => {
    const token = String((body && body.token) || '');
    const p = app.store.assistantPending[token];
    if (!p || p.user_id !== me.id) app.fail(404, '这项操作已失效，请重新说一次');
    delete app.store.assistantPending[token];
    if (!body.ok) return { ok: true, cancelled: true, detail: '已取消，没有执行' };
    if (p.kind === 'todo') {
      // The shape server.js documents for store.todos.
      const t = { id: app.nextId('todos'), user_id: me.id, title: p.title, note: '', dueAt: 0, done: false, createdAt: app.now() };
      app.store.todos.push(t);
      return { ok: true, cancelled: false, detail: `已添加待办「${t.title}」`, id: t.id };
    }
    app.fail(400, '不认识的操作');
  });
};
