// Stand-in for the app's REST and socket.io server: sessions, patients, appointments, images,
// records, problems, ICD codes, doctors, vitals and call signalling (not the real product server).
// State lives in memory, seeded from DATA; uploaded files are kept in UPLOADS and served at /uploads.
const fs = require('fs');
const path = require('path');
const http = require('http');
const crypto = require('crypto');
const express = require('express');
const multer = require('multer');
const { Server } = require('socket.io');

const PORT = Number(process.env.PORT) || 8080;
const DATA = path.resolve(process.env.DATA || path.join(__dirname, 'data.json'));
const UPLOADS = path.resolve(process.env.UPLOADS || path.join(__dirname, 'uploads'));
fs.mkdirSync(UPLOADS, { recursive: true });

const s = (v) => (v === undefined || v === null ? '' : String(v));
const pad = (n) => String(n).padStart(2, '0');
const fmt = (d) => `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())}`;
const today = () => fmt(new Date());
const start = new Date();
const dayFromStart = (n) => fmt(new Date(start.getFullYear(), start.getMonth(), start.getDate() + n));

const db = JSON.parse(fs.readFileSync(DATA, 'utf8'));
const { turn, users, groups, patients, icd_codes: icdCodes } = db;
const appointments = db.appointments.map((a) => ({ ...a, date: dayFromStart(a.days_from_today) }));
const seeds = db.history.map((h) => ({ ...h, date: dayFromStart(-h.days_ago) }));

let seq = 0;
const nextId = () => String(++seq);
const images = [];
const records = [];
const vitals = [];
const problemDays = [];
const problems = {};
const sessions = new Map();

const userById = (id) => users.find((u) => u.id === s(id));
const groupName = (id) => (groups.find((g) => g.group_id === id) || {}).group_name || '';
const findIcd = (x) => icdCodes.find((c) => c.id === x) || icdCodes.find((c) => c.code.toLowerCase() === x.toLowerCase());
const problemList = (pid, type) => ((problems[pid] = problems[pid] || {})[type] = problems[pid][type] || []);

function sessionUser(sid) {
  const sess = sid && sessions.get(s(sid));
  if (!sess) return null;
  const user = userById(sess.user_id);
  const now = Date.now();
  if (!user || now > sess.last + Number(user.timeout) * 10 * 60000) {
    sessions.delete(s(sid));
    return null;
  }
  sess.last = now;
  return user;
}

const field = (req, k) => s((req.body && req.body[k]) !== undefined ? req.body[k] : req.query[k]);
const send = (res, status, message, data = null) => res.json({ status, message, data });
const ok = (res, message, data) => send(res, true, message, data);
const fail = (req, res, message) => send(res, false, message);
const fileUrl = (req, name) => `${req.protocol}://${req.get('host')}/uploads/${name}`;

function auth(req, res, next) {
  const sid = req.get('session_id') || field(req, 'session_id');
  const user = sessionUser(sid);
  if (!user) return fail(req, res, 'Please login');
  req.user = user;
  req.sid = s(sid);
  next();
}

function patient(req, res, next) {
  const id = field(req, 'patient_id').trim();
  if (!patients.some((p) => p.id === id)) return fail(req, res, 'Patient not found');
  req.pid = id;
  next();
}

function dayStats(pid, date) {
  const same = (x) => x.patient_id === pid && x.date === date;
  const seed = seeds.filter(same);
  const marked = images.some(same) || seed.some((h) => Number(h.marked_images) > 0);
  const probs = problemDays.some(same) || seed.some((h) => h.problems_saved === true);
  const vit = vitals.some(same) || seed.some((h) => h.vitals === true);
  const recs = records.filter(same).length + seed.reduce((n, h) => n + (Number(h.records) || 0), 0);
  return {
    date,
    intake_perc: String((marked ? 50 : 0) + (probs ? 50 : 0)),
    is_vital_recorded: String(vit),
    uploaded_image_count: String(recs),
  };
}

const storage = multer.diskStorage({ destination: UPLOADS, filename: (req, file, cb) => cb(null, crypto.randomUUID() + path.extname(file.originalname)) });
const upload = multer({ storage });

const app = express();
app.use('/uploads', express.static(UPLOADS));
app.use(express.urlencoded({ extended: false }));

app.post('/login', (req, res) => {
  const code = field(req, 'login_code').trim();
  const name = field(req, 'user_name').trim();
  const pass = field(req, 'password');
  let user;
  if (code) {
    user = users.find((u) => u.login_code && u.login_code === code);
    if (!user) return fail(req, res, 'Invalid login code');
  } else {
    if (!name || !pass) return fail(req, res, 'User name and password are required');
    user = users.find((u) => u.user_name === name && u.password === pass);
    if (!user) return fail(req, res, 'Invalid user name or password');
  }
  const sid = crypto.randomUUID();
  sessions.set(sid, { user_id: user.id, last: Date.now() });
  ok(res, 'Login successful', {
    session_id: sid, user_id: user.id, user_name: user.user_name, timeout: s(user.timeout),
    turn_url: s(turn.url), turn_user: s(turn.user), turn_password: s(turn.password),
  });
});

app.post('/logout', auth, (req, res) => {
  sessions.delete(req.sid);
  ok(res, 'Logged out');
});

app.post('/change_password', auth, (req, res) => {
  if (field(req, 'old_password') !== s(req.user.password)) return fail(req, res, 'Old password is incorrect');
  const pass = field(req, 'new_password');
  if (!pass) return fail(req, res, 'New password is required');
  req.user.password = pass;
  sessions.delete(req.sid);
  ok(res, 'Password changed, please login again');
});

app.get('/appointments', auth, (req, res) => {
  const day = today();
  const list = appointments
    .filter((a) => a.user_id === req.user.id && a.date === day)
    .sort((a, b) => a.time.localeCompare(b.time))
    .map((a) => ({
      id: a.id, patient_id: a.patient_id,
      patient_name: (patients.find((p) => p.id === a.patient_id) || {}).patient_name || '',
      time: a.time, date: a.date,
    }));
  ok(res, 'Appointments', list);
});

app.get('/patients', auth, (req, res) => {
  const q = field(req, 'search').trim().toLowerCase();
  ok(res, 'Patients', patients.filter((p) => p.patient_name.toLowerCase().includes(q)));
});

app.get('/patient_history', auth, patient, (req, res) => {
  const pid = req.pid;
  const day = today();
  const dates = new Set();
  for (const x of [...images, ...records, ...vitals, ...problemDays, ...seeds]) {
    if (x.patient_id === pid && x.date < day) dates.add(x.date);
  }
  const history = [...dates].sort().reverse().map((d) => dayStats(pid, d))
    .filter((h) => h.intake_perc !== '0' || h.is_vital_recorded === 'true' || h.uploaded_image_count !== '0');
  ok(res, 'Patient history', { today: dayStats(pid, day), history });
});

app.post('/marked_images', upload.array('files[]'), auth, patient, (req, res) => {
  if (!req.files || !req.files.length) return fail(req, res, 'No image received');
  for (const f of req.files) images.push({ id: nextId(), patient_id: req.pid, file: f.filename, date: today() });
  ok(res, 'Image saved');
});

app.get('/marked_images', auth, patient, (req, res) => {
  const list = images.filter((i) => i.patient_id === req.pid).reverse()
    .map((i) => ({ id: i.id, image_url: fileUrl(req, i.file), date: i.date }));
  ok(res, 'Marked images', list);
});

app.get('/records', auth, patient, (req, res) => {
  const list = records.filter((r) => r.patient_id === req.pid).reverse().map((r) => ({
    record_id: r.record_id, description: r.description, image_url: fileUrl(req, r.file), date: r.date,
  }));
  ok(res, 'Records', list);
});

app.post('/records', upload.single('file'), auth, patient, (req, res) => {
  const action = field(req, 'action').trim();
  if (action === 'add') {
    if (!req.file) return fail(req, res, 'No file received');
    records.push({
      record_id: nextId(), patient_id: req.pid, description: field(req, 'description'),
      file: req.file.filename, date: today(),
    });
    return ok(res, 'Record uploaded');
  }
  if (action === 'update') {
    const rec = records.find((r) => r.patient_id === req.pid && r.record_id === field(req, 'record_id').trim());
    if (!rec) return fail(req, res, 'Record not found');
    rec.description = field(req, 'description');
    return ok(res, 'Note updated');
  }
  fail(req, res, 'Unknown action');
});

app.get('/problems', auth, patient, (req, res) => {
  const list = problemList(req.pid, field(req, 'examin_type'))
    .map((id) => icdCodes.find((c) => c.id === id)).filter(Boolean);
  ok(res, 'Problems', list);
});

app.post('/problems', auth, patient, (req, res) => {
  const items = field(req, 'id').replace(/[[\]]/g, '').split(',').map((x) => x.trim()).filter(Boolean);
  const matched = items.map(findIcd).filter(Boolean);
  if (!matched.length) return fail(req, res, 'No valid ICD code');
  const list = problemList(req.pid, field(req, 'examin_type'));
  for (const c of matched) if (!list.includes(c.id)) list.push(c.id);
  problemDays.push({ patient_id: req.pid, date: today() });
  ok(res, 'Problems saved');
});

app.post('/problems/delete', auth, patient, (req, res) => {
  const list = problemList(req.pid, field(req, 'examin_type'));
  const c = findIcd(field(req, 'icd_id').trim());
  const i = c ? list.indexOf(c.id) : -1;
  if (i < 0) return fail(req, res, 'Problem not found');
  list.splice(i, 1);
  ok(res, 'Problem deleted');
});

app.get('/icd_codes', auth, (req, res) => {
  const q = field(req, 'search').trim().toLowerCase();
  const list = q ? icdCodes.filter((c) => c.code.toLowerCase().includes(q) || c.description.toLowerCase().includes(q)) : [];
  ok(res, 'ICD codes', list.slice(0, 50));
});

app.get('/doctors', auth, (req, res) => {
  const doctors = users.filter((u) => u.role === 'doctor' && u.id !== req.user.id).map((u) => ({
    id: u.id, name: s(u.name || u.user_name), group_id: s(u.group_id), group_name: groupName(s(u.group_id)),
    scheduled: u.scheduled === true,
  }));
  ok(res, 'Doctors', { groups, doctors });
});

app.post('/vitals', auth, patient, (req, res) => {
  const v = { patient_id: req.pid, date: today() };
  for (const k of ['temperature', 'temperature_unit', 'systolic', 'diastolic', 'mean_arterial_pressure',
    'pressure_unit', 'pulse_rate', 'measured_at']) v[k] = field(req, k);
  vitals.push(v);
  ok(res, 'Vitals saved');
});

app.use((err, req, res, next) => fail(req, res, s(err && err.message) || 'Request failed'));

const server = http.createServer(app);
const io = new Server(server);
const online = new Map();
const inCall = new Map();
const pending = new Map();
const nameOf = (id) => (userById(id) || {}).user_name || s(id);
const emitTo = (id, ev, payload) => {
  if (online.has(s(id))) online.get(s(id)).emit(ev, payload);
};
function dropPending(id) {
  const p = pending.get(id);
  if (!p) return;
  pending.delete(id);
  for (const t of p.targets) emitTo(t, 'calldropped', { from: id, from_name: nameOf(id) });
}
function endCall(id, ev) {
  const peer = inCall.get(id);
  inCall.delete(id);
  inCall.delete(peer);
  emitTo(peer, ev, { from: id, from_name: nameOf(id) });
}

io.on('connection', (socket) => {
  const q = socket.handshake.query;
  const user = sessionUser(q.session_id);
  if (!user || user.id !== s(q.user_id)) return socket.disconnect(true);
  const me = user.id;
  const from = { from: me, from_name: user.user_name };
  const old = online.get(me);
  online.set(me, socket);
  if (old) old.disconnect(true);

  const on = (ev, fn) => socket.on(ev, (d) => fn(d || {}));

  on('call', (d) => {
    const to = s(d.to);
    if (!online.has(to)) return socket.emit('status', { code: '100007', message: `${nameOf(to)} is not connected` });
    if (inCall.has(to)) return socket.emit('status', { code: '100002', message: `${nameOf(to)} is busy` });
    dropPending(me);
    pending.set(me, { targets: [to] });
    emitTo(to, 'incoming_call', { ...from, patient_id: s(d.patient_id), emergency: false });
    socket.emit('status', { code: '100111', message: `Calling ${nameOf(to)}` });
  });

  on('emergency', (d) => {
    const targets = [...online.keys()]
      .filter((id) => id !== me && !inCall.has(id) && (userById(id) || {}).group_id === 'emergency');
    if (!targets.length) return socket.emit('status', { code: '100007', message: 'No emergency doctor is connected' });
    dropPending(me);
    pending.set(me, { targets });
    const payload = { ...from, patient_id: s(d.patient_id), message: s(d.message), location: d.location ?? '', emergency: true };
    for (const t of targets) emitTo(t, 'incoming_call', payload);
    socket.emit('status', { code: '100111', message: `Emergency request sent to ${targets.length} doctor(s)` });
  });

  on('accept', (d) => {
    const caller = s(d.to);
    const p = pending.get(caller);
    if (!p || !p.targets.includes(me) || !online.has(caller)) return socket.emit('status', { code: '100007', message: 'The call has ended' });
    pending.delete(caller);
    inCall.set(me, caller);
    inCall.set(caller, me);
    emitTo(caller, 'ready', { ...from });
    for (const t of p.targets) if (t !== me) emitTo(t, 'callaccepted', { ...from, message: `Accepted by ${user.user_name}` });
  });

  for (const ev of ['offer', 'answer', 'candidate']) on(ev, (d) => emitTo(s(d.to), ev, { ...d, ...from }));

  for (const ev of ['hangup', 'emergency_hangup']) {
    on(ev, (d) => (inCall.has(me) && (!s(d.to) || s(d.to) === inCall.get(me)) ? endCall(me, ev) : dropPending(me)));
  }

  on('status', (d) => emitTo(s(d.to), 'status', { code: s(d.code), message: s(d.message), ...from }));

  socket.on('disconnect', () => {
    if (online.get(me) !== socket) return;
    online.delete(me);
    if (inCall.has(me)) endCall(me, 'hangup');
    dropPending(me);
  });
});

server.listen(PORT, () => console.log(`listening on ${PORT}`));
