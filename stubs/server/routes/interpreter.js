// Stand-in for the department's interpreter endpoints (not the real server). Speech recognition and
// translation can't be had here, so these are plain stand-ins:
//   transcribe answers the transcript a tester queued (POST /stub/asr), else "", gender "unknown";
//   translate is NOT a real translation: it swaps the terms of a small clinical word list between
//   Chinese and English (longest first), keeps everything else as it is, and lists the swapped
//   terms in gloss;
//   tts hands the text on to Debian's espeak-ng and returns its WAV bytes.
'use strict';
const { spawnSync } = require('child_process');
const fs = require('fs');
const os = require('os');
const path = require('path');

const WORDS = [
  ['疼', 'pain'], ['痛', 'pain'], ['哪里', 'where'], ['这里', 'here'], ['过敏', 'allergy'], ['药', 'medicine'],
  ['手术', 'surgery'], ['麻醉', 'anesthesia'], ['禁食', 'fasting'], ['喝水', 'drink water'], ['吃饭', 'eat'],
  ['呼吸', 'breathe'], ['深呼吸', 'take a deep breath'], ['张嘴', 'open your mouth'], ['睡觉', 'sleep'],
  ['不要动', 'do not move'], ['恶心', 'nausea'], ['头晕', 'dizzy'], ['你好', 'hello'], ['谢谢', 'thank you'],
  ['是', 'yes'], ['不是', 'no'], ['有', 'have'], ['没有', 'none'], ['我', 'I'], ['你', 'you'], ['吗', '?'],
];
const VOICES = { zh: 'cmn', en: 'en', ja: 'ja', ko: 'ko', ru: 'ru', fr: 'fr-fr', de: 'de', es: 'es' };

function translate(text, from, to) {
  if (from === to) return { translation: text, gloss: '', note: '源语言与目标语言相同' };
  const zhToEn = from === 'zh' && to === 'en', enToZh = from === 'en' && to === 'zh';
  if (!zhToEn && !enToZh) return { translation: text, gloss: '', note: `替身仅处理中英词表，${from}→${to} 原样返回` };
  const pairs = WORDS.map(([zh, en]) => (zhToEn ? [zh, en] : [en, zh])).sort((a, b) => b[0].length - a[0].length);
  const used = [];
  let out = '';
  for (let i = 0; i < text.length;) {
    const hit = pairs.find(([src]) => text.slice(i, i + src.length).toLowerCase() === src.toLowerCase()
      && (zhToEn || !/[a-z]/i.test((text[i - 1] || '') + (text[i + src.length] || ''))));
    if (hit) {
      out += zhToEn ? ` ${hit[1]} ` : hit[1];
      if (!used.includes(hit)) used.push(hit);
      i += hit[0].length;
    } else {
      out += text[i++];
    }
  }
  const translation = out.replace(/\s+/g, ' ').replace(/ ([?,.!，。？！])/g, '$1').trim();
  return {
    translation,
    gloss: used.map(([a, b]) => `${a} = ${b}`).join('；'),
    note: `替身词表翻译：替换 ${used.length} 个词条`,
  };
}

module.exports = app => {
  app.on('POST', '/api/interpreter/transcribe', () => ({ text: app.takeTranscript(), gender: 'unknown' }));

  app.on('POST', '/api/interpreter/translate', ({ body }) => {
    const text = String(body.text || '').trim();
    if (!text) app.fail(400, '没有要翻译的内容');
    return translate(text, String(body.from || 'zh'), String(body.to || 'en'));
  });

  app.on('POST', '/api/interpreter/tts', ({ body }) => {
    const text = String(body.text || '').trim();
    if (!text) app.fail(400, '没有要朗读的内容');
    const variant = { female: '+f3', male: '+m3' }[body.gender] || '';
    const file = path.join(os.tmpdir(), `interp-tts-${process.pid}-${app.nextId('tts')}.wav`);
    try {
      const r = spawnSync('espeak-ng', ['-v', (VOICES[body.lang] || 'en') + variant, '-w', file, '--stdin'], { input: text });
      if (r.error || r.status !== 0) app.fail(500, '语音合成失败');
      const buf = fs.readFileSync(file);
      buf.type = 'audio/wav';
      return buf;
    } finally {
      fs.rmSync(file, { force: true });
    }
  });
};
