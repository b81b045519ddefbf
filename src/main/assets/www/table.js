'use strict';
// Lobby and table of the game page. Every call goes to this server's JSON API under /api/<game>.

const page = document.body.dataset;
const root = page.base + '/api/' + page.game;
const saved = 'table:' + page.game;
const $ = id => document.getElementById(id);
let seat = JSON.parse(localStorage.getItem(saved) || 'null');
let shown = null;
let stream = null;
let found = null;

// Answers {status, reply}; the seat's key goes along when keyed is true.
async function call(path, body, keyed) {
  const headers = {};
  if (body) headers['Content-Type'] = 'application/json';
  if (keyed) headers.Authorization = 'Bearer ' + seat.token;
  try {
    const response = await fetch(path, {method: body ? 'POST' : 'GET', headers, body: body && JSON.stringify(body)});
    return {status: response.status, reply: await response.json()};
  } catch (failure) {
    return {status: 0, reply: {error: 'Le serveur de table ne répond pas.'}};
  }
}

function error(message) {
  $('error').textContent = message || '';
  $('error').hidden = !message;
}

function lobby() {
  shown = null;
  $('table').hidden = true;
  $('lobby').hidden = false;
}

function forget() {
  seat = null;
  localStorage.removeItem(saved);
  if (stream) stream.abort();
  stream = null;
  lobby();
}

function item(list, text, className) {
  const entry = document.createElement('li');
  entry.textContent = text;
  if (className) entry.className = className;
  list.append(entry);
}

function show(table) {
  shown = table;
  $('lobby').hidden = true;
  $('table').hidden = false;
  $('title').textContent = table.title;
  $('code').textContent = table.code;
  $('players').replaceChildren();
  for (const player of table.players) {
    item($('players'), player.name + (player.isHost ? ' (hôte)' : '') + (player.online ? ' · en ligne' : ' · hors ligne'),
      player.online ? 'online' : 'offline');
  }
  const roll = table.state.roll;
  $('roll').textContent = roll ? roll.name + ' : ' + roll.dice.join(', ') : 'Aucun lancer pour le moment.';
  $('journal').replaceChildren();
  for (const entry of table.journal.slice().reverse()) {
    item($('journal'), new Date(entry.at).toLocaleTimeString('fr-FR') + ' · ' + entry.name + ' ' + entry.message);
  }
}

function sit(result) {
  if (result.status !== 201) return error(result.reply.error);
  error();
  seat = {code: result.reply.table.code, token: result.reply.credentials.token};
  localStorage.setItem(saved, JSON.stringify(seat));
  show(result.reply.table);
  listen();
}

// EventSource cannot send the Authorization header, so the stream is read through fetch.
async function listen() {
  const own = stream = new AbortController();
  try {
    const response = await fetch(root + '/' + seat.code + '/events',
      {headers: {Authorization: 'Bearer ' + seat.token}, signal: own.signal});
    if (response.status === 401 || response.status === 404) {
      forget();
      return error((await response.json()).error);
    }
    const reader = response.body.pipeThrough(new TextDecoderStream()).getReader();
    let buffer = '';
    for (let part; !(part = await reader.read()).done; ) {
      buffer += part.value;
      for (let end; (end = buffer.indexOf('\n\n')) >= 0; buffer = buffer.slice(end + 2)) {
        // Blocks starting with ':' are heartbeats.
        if (buffer.startsWith('data: ')) show(JSON.parse(buffer.slice(6, end)));
      }
    }
  } catch (failure) {
    // An ended or broken stream is opened again below.
  }
  if (stream === own && !own.signal.aborted) setTimeout(() => stream === own && listen(), 3000);
}

$('open').addEventListener('submit', async event => {
  event.preventDefault();
  const form = event.target.elements;
  sit(await call(root, {name: form.name.value, title: form.title.value}));
});

$('find').addEventListener('submit', async event => {
  event.preventDefault();
  const code = event.target.elements.code.value.trim().toUpperCase();
  const result = await call(root + '/' + code);
  $('join').hidden = result.status !== 200;
  if (result.status !== 200) return error(result.reply.error);
  error();
  found = code;
  $('found').textContent = result.reply.title + ' · ' + result.reply.seats + ' / ' + result.reply.capacity + ' places prises';
});

$('join').addEventListener('submit', async event => {
  event.preventDefault();
  sit(await call(root + '/' + found + '/join', {name: event.target.elements.name.value}));
});

$('act').addEventListener('submit', async event => {
  event.preventDefault();
  const dice = Number(event.target.elements.dice.value);
  const result = await call(root + '/' + seat.code + '/action', {revision: shown.revision, type: 'roll', data: {dice}}, true);
  if (result.status === 200 || result.status === 409) show(result.status === 200 ? result.reply : result.reply.table);
  error(result.status === 200 ? '' : result.reply.error);
});

$('leave').addEventListener('click', () => {
  error();
  forget();
});

async function start() {
  if (page.platform === 'android') {
    // Only the host's own WebView is given the addresses; other browsers get none.
    const addresses = (await call(page.base + '/api/connection')).reply.addresses || [];
    for (const address of addresses) item($('addresses'), address + '/' + page.game + '/');
    $('share').hidden = !addresses.length;
  }
  if (!seat) return lobby();
  const result = await call(root + '/' + seat.code, null, true);
  if (result.status === 200) {
    show(result.reply);
    listen();
  } else {
    if (result.status === 401 || result.status === 404) forget(); else lobby();
    error(result.reply.error);
  }
}

start();
