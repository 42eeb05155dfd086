/*
 * Stand-in for the native quiche library (libquiche.so) that the project's JNA binding `Quiche` loads.
 * It exports only the functions that binding declares, in the shapes of quiche's C API, over a minimal client-side
 * wire format of its own, without TLS and without loss recovery. Each datagram starts with its type:
 *   HELLO     1, version (u32), connection id length (u8), connection id     client -> peer
 *   HELLO_ACK 2, connection id length (u8), connection id (as in HELLO)      peer -> client: established
 *   STREAM    3, stream id (u64), fin (u8), data                             both ways
 *   CLOSE     4, application (u8), error code (u64)                          both ways: closed at once
 * Numbers are big endian. The idle timeout is honoured: it restarts when a datagram arrives (and on the first send
 * after that), and once it passes the connection is closed.
 */
#include <stdbool.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/types.h>
#include <time.h>

#define PROTOCOL_VERSION 0x00000001
#define MAX_DATAGRAM 1350
#define MAX_CID 20
#define MAX_STREAMS 16
#define STREAM_CAPACITY (1024 * 1024) /* per direction and stream: flow control */
#define NO_TIMEOUT UINT64_MAX

enum { HELLO = 1, HELLO_ACK = 2, STREAM = 3, CLOSE = 4 };

enum {
  QUICHE_ERR_DONE = -1,
  QUICHE_ERR_BUFFER_TOO_SHORT = -2,
  QUICHE_ERR_INVALID_PACKET = -5,
  QUICHE_ERR_INVALID_STATE = -6,
  QUICHE_ERR_INVALID_STREAM_STATE = -7,
  QUICHE_ERR_FLOW_CONTROL = -11,
  QUICHE_ERR_STREAM_LIMIT = -12,
  QUICHE_ERR_FINAL_SIZE = -13,
};

typedef struct {
  uint64_t idle_timeout_ms;
} quiche_config;

typedef struct {
  struct sockaddr *from;
  socklen_t from_len;
  struct sockaddr *to;
  socklen_t to_len;
} quiche_recv_info;

typedef struct {
  struct sockaddr_storage from;
  socklen_t from_len;
  struct sockaddr_storage to;
  socklen_t to_len;
  struct timespec at;
} quiche_send_info;

typedef struct {
  uint64_t id;
  uint8_t *recv, *send;
  size_t recv_len, send_len;
  bool recv_fin, fin_read, send_fin, fin_sent;
} stream;

typedef struct {
  uint8_t cid[MAX_CID];
  size_t cid_len;
  struct sockaddr_storage local, peer;
  socklen_t local_len, peer_len;
  uint64_t idle_timeout_ns, idle_deadline;
  bool hello_sent, established, sent_since_recv, close_pending, closed;
  uint8_t close_app;
  uint64_t close_err;
  stream streams[MAX_STREAMS];
  size_t stream_count;
} quiche_conn;

typedef struct {
  uint64_t ids[MAX_STREAMS];
  size_t count, next;
} quiche_stream_iter;

static uint64_t now_ns(void) {
  struct timespec ts;
  clock_gettime(CLOCK_MONOTONIC, &ts);
  return (uint64_t) ts.tv_sec * 1000000000u + (uint64_t) ts.tv_nsec;
}

static void restart_idle_timer(quiche_conn *conn) {
  conn->idle_deadline = conn->idle_timeout_ns == 0 ? NO_TIMEOUT : now_ns() + conn->idle_timeout_ns;
}

static void put_u64(uint8_t *out, uint64_t v) {
  for (int i = 7; i >= 0; i--, v >>= 8) out[i] = (uint8_t) v;
}

static uint64_t get_u64(const uint8_t *in) {
  uint64_t v = 0;
  for (int i = 0; i < 8; i++) v = v << 8 | in[i];
  return v;
}

static stream *find_stream(quiche_conn *conn, uint64_t id, bool create) {
  for (size_t i = 0; i < conn->stream_count; i++) {
    if (conn->streams[i].id == id) return &conn->streams[i];
  }
  if (!create || conn->stream_count == MAX_STREAMS) return NULL;
  stream *s = &conn->streams[conn->stream_count++];
  memset(s, 0, sizeof *s);
  s->id = id;
  return s;
}

/* Appends len bytes to a stream buffer; false when out of memory. */
static bool append(uint8_t **buf, size_t *buf_len, const uint8_t *data, size_t len) {
  if (len == 0) return true;
  uint8_t *grown = realloc(*buf, *buf_len + len);
  if (grown == NULL) return false;
  memcpy(grown + *buf_len, data, len);
  *buf = grown;
  *buf_len += len;
  return true;
}

/* Removes the first len bytes of a stream buffer. */
static void consume(uint8_t *buf, size_t *buf_len, size_t len) {
  memmove(buf, buf + len, *buf_len - len);
  *buf_len -= len;
}

quiche_config *quiche_config_new(uint32_t version) {
  return version == PROTOCOL_VERSION ? calloc(1, sizeof(quiche_config)) : NULL;
}

void quiche_config_set_max_idle_timeout(quiche_config *config, uint64_t v) {
  config->idle_timeout_ms = v;
}

/* Checks the wire format (each protocol preceded by its length); this format carries no ALPN. */
int quiche_config_set_application_protos(quiche_config *config, const uint8_t *protos, size_t protos_len) {
  (void) config;
  for (size_t i = 0; i < protos_len; i += 1 + protos[i]) {
    if (i + 1 + protos[i] > protos_len) return QUICHE_ERR_BUFFER_TOO_SHORT;
  }
  return 0;
}

/* server_name would be the TLS SNI; this format has no TLS. */
quiche_conn *quiche_connect(const char *server_name, const uint8_t *scid, size_t scid_len,
                            const struct sockaddr *local, socklen_t local_len,
                            const struct sockaddr *peer, socklen_t peer_len, const quiche_config *config) {
  (void) server_name;
  if (scid_len > MAX_CID || local_len > sizeof(struct sockaddr_storage) || peer_len > sizeof(struct sockaddr_storage)) {
    return NULL;
  }
  quiche_conn *conn = calloc(1, sizeof *conn);
  if (conn == NULL) return NULL;
  memcpy(conn->cid, scid, scid_len);
  conn->cid_len = scid_len;
  memcpy(&conn->local, local, local_len);
  conn->local_len = local_len;
  memcpy(&conn->peer, peer, peer_len);
  conn->peer_len = peer_len;
  conn->idle_timeout_ns = config->idle_timeout_ms * 1000000u;
  restart_idle_timer(conn);
  return conn;
}

ssize_t quiche_conn_recv(quiche_conn *conn, uint8_t *buf, size_t buf_len, const quiche_recv_info *info) {
  if (conn->closed) return QUICHE_ERR_DONE;
  if (info->from_len != conn->peer_len || memcmp(info->from, &conn->peer, conn->peer_len) != 0) {
    return (ssize_t) buf_len; /* not from the peer: dropped */
  }
  if (buf_len == 0) return QUICHE_ERR_INVALID_PACKET;
  switch (buf[0]) {
    case HELLO_ACK:
      if (buf_len < 2 || buf_len != 2u + buf[1]) return QUICHE_ERR_INVALID_PACKET;
      if (conn->hello_sent && buf[1] == conn->cid_len && memcmp(buf + 2, conn->cid, conn->cid_len) == 0) {
        conn->established = true;
      }
      break;
    case STREAM: {
      if (buf_len < 10) return QUICHE_ERR_INVALID_PACKET;
      if (!conn->established) return QUICHE_ERR_INVALID_STATE;
      stream *s = find_stream(conn, get_u64(buf + 1), true);
      if (s == NULL) return QUICHE_ERR_STREAM_LIMIT;
      if (s->recv_fin) return QUICHE_ERR_FINAL_SIZE;
      if (s->recv_len + (buf_len - 10) > STREAM_CAPACITY) return QUICHE_ERR_FLOW_CONTROL;
      if (!append(&s->recv, &s->recv_len, buf + 10, buf_len - 10)) return QUICHE_ERR_FLOW_CONTROL;
      s->recv_fin = buf[9] != 0;
      break;
    }
    case CLOSE:
      if (buf_len != 10) return QUICHE_ERR_INVALID_PACKET;
      conn->closed = true;
      break;
    default:
      return QUICHE_ERR_INVALID_PACKET;
  }
  restart_idle_timer(conn);
  conn->sent_since_recv = false;
  return (ssize_t) buf_len;
}

/* Writes the next datagram: CLOSE when closing, else HELLO until sent, then pending stream data. */
ssize_t quiche_conn_send(quiche_conn *conn, uint8_t *out, size_t out_len, quiche_send_info *out_info) {
  if (conn->closed) return QUICHE_ERR_DONE;
  size_t room = out_len < MAX_DATAGRAM ? out_len : MAX_DATAGRAM;
  size_t written;
  if (conn->close_pending) {
    if (room < 10) return QUICHE_ERR_BUFFER_TOO_SHORT;
    out[0] = CLOSE;
    out[1] = conn->close_app;
    put_u64(out + 2, conn->close_err);
    written = 10;
    conn->closed = true;
  }
  else if (!conn->hello_sent) {
    if (room < 6 + conn->cid_len) return QUICHE_ERR_BUFFER_TOO_SHORT;
    out[0] = HELLO;
    out[1] = out[2] = out[3] = 0;
    out[4] = PROTOCOL_VERSION;
    out[5] = (uint8_t) conn->cid_len;
    memcpy(out + 6, conn->cid, conn->cid_len);
    written = 6 + conn->cid_len;
    conn->hello_sent = true;
  }
  else {
    stream *s = NULL;
    for (size_t i = 0; conn->established && s == NULL && i < conn->stream_count; i++) {
      stream *candidate = &conn->streams[i];
      if (candidate->send_len > 0 || (candidate->send_fin && !candidate->fin_sent)) s = candidate;
    }
    if (s == NULL) return QUICHE_ERR_DONE;
    if (room <= 10) return QUICHE_ERR_BUFFER_TOO_SHORT;
    size_t chunk = s->send_len < room - 10 ? s->send_len : room - 10;
    bool fin = s->send_fin && chunk == s->send_len;
    out[0] = STREAM;
    put_u64(out + 1, s->id);
    out[9] = fin;
    memcpy(out + 10, s->send, chunk);
    consume(s->send, &s->send_len, chunk);
    s->fin_sent = fin;
    written = 10 + chunk;
  }
  if (!conn->sent_since_recv) {
    restart_idle_timer(conn);
    conn->sent_since_recv = true;
  }
  memcpy(&out_info->from, &conn->local, conn->local_len);
  out_info->from_len = conn->local_len;
  memcpy(&out_info->to, &conn->peer, conn->peer_len);
  out_info->to_len = conn->peer_len;
  clock_gettime(CLOCK_MONOTONIC, &out_info->at);
  return (ssize_t) written;
}

uint64_t quiche_conn_timeout_as_nanos(const quiche_conn *conn) {
  if (conn->closed || conn->idle_deadline == NO_TIMEOUT) return NO_TIMEOUT;
  uint64_t now = now_ns();
  return conn->idle_deadline > now ? conn->idle_deadline - now : 0;
}

uint64_t quiche_conn_timeout_as_millis(const quiche_conn *conn) {
  uint64_t nanos = quiche_conn_timeout_as_nanos(conn);
  return nanos == NO_TIMEOUT ? NO_TIMEOUT : nanos / 1000000u;
}

void quiche_conn_on_timeout(quiche_conn *conn) {
  if (conn->idle_deadline != NO_TIMEOUT && now_ns() >= conn->idle_deadline) conn->closed = true;
}

bool quiche_conn_is_established(const quiche_conn *conn) {
  return conn->established;
}

/* This format has no 0-RTT. */
bool quiche_conn_is_in_early_data(const quiche_conn *conn) {
  (void) conn;
  return false;
}

bool quiche_conn_is_closed(const quiche_conn *conn) {
  return conn->closed;
}

quiche_stream_iter *quiche_conn_readable(const quiche_conn *conn) {
  quiche_stream_iter *iter = calloc(1, sizeof *iter);
  if (iter == NULL) return NULL;
  for (size_t i = 0; i < conn->stream_count; i++) {
    const stream *s = &conn->streams[i];
    if (s->recv_len > 0 || (s->recv_fin && !s->fin_read)) iter->ids[iter->count++] = s->id;
  }
  return iter;
}

bool quiche_stream_iter_next(quiche_stream_iter *iter, uint64_t *stream_id) {
  if (iter == NULL || iter->next == iter->count) return false;
  *stream_id = iter->ids[iter->next++];
  return true;
}

void quiche_stream_iter_free(quiche_stream_iter *iter) {
  free(iter);
}

ssize_t quiche_conn_stream_recv(quiche_conn *conn, uint64_t stream_id, uint8_t *out, size_t buf_len, bool *fin) {
  stream *s = find_stream(conn, stream_id, false);
  if (s == NULL) return QUICHE_ERR_INVALID_STREAM_STATE;
  if (s->recv_len == 0 && (!s->recv_fin || s->fin_read)) return QUICHE_ERR_DONE;
  size_t n = s->recv_len < buf_len ? s->recv_len : buf_len;
  memcpy(out, s->recv, n);
  consume(s->recv, &s->recv_len, n);
  *fin = s->recv_fin && s->recv_len == 0;
  if (*fin) s->fin_read = true;
  return (ssize_t) n;
}

ssize_t quiche_conn_stream_send(quiche_conn *conn, uint64_t stream_id, const uint8_t *buf, size_t buf_len, bool fin) {
  if (conn->closed || conn->close_pending) return QUICHE_ERR_DONE;
  stream *s = find_stream(conn, stream_id, true);
  if (s == NULL) return QUICHE_ERR_STREAM_LIMIT;
  if (s->send_fin) return QUICHE_ERR_FINAL_SIZE;
  size_t room = STREAM_CAPACITY - s->send_len;
  if (room == 0 && buf_len > 0) return QUICHE_ERR_DONE;
  size_t n = buf_len < room ? buf_len : room;
  if (!append(&s->send, &s->send_len, buf, n)) return QUICHE_ERR_DONE;
  if (fin && n == buf_len) s->send_fin = true;
  return (ssize_t) n;
}

/* The reason is not carried by this format. */
int quiche_conn_close(quiche_conn *conn, bool app, uint64_t err, const uint8_t *reason, size_t reason_len) {
  (void) reason;
  (void) reason_len;
  if (conn->closed || conn->close_pending) return QUICHE_ERR_DONE;
  conn->close_pending = true;
  conn->close_app = app;
  conn->close_err = err;
  return 0;
}

void quiche_conn_free(quiche_conn *conn) {
  for (size_t i = 0; i < conn->stream_count; i++) {
    free(conn->streams[i].recv);
    free(conn->streams[i].send);
  }
  free(conn);
}
