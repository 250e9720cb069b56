// Runs the page script of the bundled index.html, as the WebView would, against a recording MMAndroid.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const vm = require('node:vm');

const html = fs.readFileSync(`${__dirname}/../../main/assets/public/index.html`, 'utf8');
const script = html.match(/<script>([\s\S]*?)<\/script>/)[1];

function page(answers) {
  const calls = [];
  const MMAndroid = {};
  for (const name of ['begin', 'chunk', 'end', 'abort', 'toast']) {
    MMAndroid[name] = (...args) => {
      calls.push([name, ...args]);
      return typeof answers[name] === 'function' ? answers[name]() : answers[name];
    };
  }
  const window = { MMAndroid, fetch, btoa };
  window.window = window;
  vm.runInNewContext(script, window);
  return { save: (url, name) => vm.runInContext(`MMNativeSave.saveUrl(${JSON.stringify(url)}, ${JSON.stringify(name)})`, window), calls };
}

const bytes = Buffer.alloc(70000, 'xyz');
const dataUrl = `data:text/plain;base64,${bytes.toString('base64')}`;

test('saveUrl streams the bytes in Base64 chunks through one MMAndroid session', async () => {
  const { save, calls } = page({ begin: 's1', chunk: true, end: '' });
  await save(dataUrl, 'a.txt');
  assert.deepStrictEqual(calls[0], ['begin', 'a.txt', 'text/plain']);
  const chunks = calls.filter((c) => c[0] === 'chunk');
  assert.ok(chunks.length > 1 && chunks.every((c) => c[1] === 's1'));
  assert.deepStrictEqual(Buffer.concat(chunks.map((c) => Buffer.from(c[2], 'base64'))), bytes);
  assert.deepStrictEqual(calls.slice(-1), [['end', 's1']]);
});

test('saveUrl toasts each failure and aborts only a session that is still open', async () => {
  const names = (calls) => calls.map((c) => c[0]).join();
  let p = page({ begin: '' });
  await p.save(dataUrl, 'a.txt');
  assert.strictEqual(names(p.calls), 'begin,toast');
  p = page({ begin: 's1', chunk: false });
  await p.save(dataUrl, 'a.txt');
  assert.strictEqual(names(p.calls), 'begin,chunk,toast');
  p = page({ begin: 's1', chunk: () => { throw new Error('gone'); } });
  await p.save(dataUrl, 'a.txt');
  assert.deepStrictEqual(p.calls.slice(-2), [['abort', 's1'], ['toast', 'Не удалось сохранить файл: gone']]);
  p = page({ begin: 's1', chunk: true, end: 'disk full' });
  await p.save(dataUrl, 'a.txt');
  assert.deepStrictEqual(p.calls.slice(-2), [['end', 's1'], ['toast', 'Не удалось сохранить файл: disk full']]);
});
