/*
 * libVideoDecoder.so: native side of com.beldeza.campro.mobile.service.VideoDecoder.
 *
 * Each channel holds one network input (RTSP over interleaved TCP, RTSP
 * tunnelled over HTTP, or a plain HTTP file for playback), its video decoder,
 * the last decoded picture with a scaler to RGB_565 into a Java byte[], and
 * optionally an audio decoder with a resampler to 8000 Hz mono S16LE PCM.
 *
 * Threads and locks (per channel):
 *  - io: held by the thread doing I/O or video work on the channel (open,
 *    step, setupScaler, getImage, close). It is held across blocking calls
 *    (avformat_open_input, av_read_frame), so only those calls take it. The
 *    UI thread never takes it.
 *  - st: short-held; guards the audio decoder/resampler, the PCM buffer, the
 *    audio stream info and status changes. Taken by the UI thread (audio
 *    open/close) and by the decoder thread around audio decoding only.
 *    Lock order: io before st.
 *  - status is read without a lock (atomic load).
 * Audio PCM is kept per channel; ndtGetAudioData() returns the PCM of the
 * channel whose audio the calling thread last stepped (else the last one).
 * Once a read fails (end of input, timeout, lost connection) the channel's
 * later steps return READ_FRAME_FAILED without blocking again: at once for a
 * playback, after about a millisecond for a live channel.
 * Blocking I/O is bounded by the "timeout" option (5 s) and, as a backstop,
 * by an interrupt callback with a per-call deadline; ndtClose from another
 * thread also aborts a blocked call through that callback.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <errno.h>

#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>
#include <libswresample/swresample.h>
#include <libavutil/avstring.h>
#include <libavutil/channel_layout.h>
#include <libavutil/imgutils.h>
#include <libavutil/mathematics.h>
#include <libavutil/pixdesc.h>
#include <libavutil/time.h>

#define MAX_CH                16

#define VIDEO_DISCONN         0
#define VIDEO_CONNING         1
#define VIDEO_CONNED          2

#define STEP_NOTHING          0
#define STEP_VIDEO_OK         1
#define STEP_AUDIO_OK         2
#define STEP_VIDEO_FAILED     (-1)
#define STEP_READ_FAILED      (-3)

/* socket I/O timeout given to ffmpeg ("timeout" option, microseconds) */
#define IO_TIMEOUT_US         5000000
/* backstop deadlines enforced by the interrupt callback (microseconds) */
#define OPEN_DEADLINE_US      8000000
#define PROBE_DEADLINE_US     8000000
#define READ_DEADLINE_US      8000000
#define CLOSE_DEADLINE_US     2000000
/* stream probing caps */
#define PROBE_SIZE            (1 << 20)
#define ANALYZE_DURATION_US   (2 * AV_TIME_BASE)

/* output picture cap: the Java side's buffer is 640*750 pixels, 2 bytes each */
#define MAX_OUT_PIXELS        (640 * 750)
#define OUT_PAD               256

/* audio output: what the Java AudioTrack plays */
#define AUDIO_OUT_RATE        8000
#define MAX_PCM_BYTES         (1 << 20)

/* after (re)starting decoding, wait this many video packets at most for a key frame */
#define KEY_WAIT_MAX          150
/* pause before answering a step on a finished input when not decoding (us) */
#define FAILED_IDLE_US        10000
/* pause before answering a live channel's step on a failed input (us) */
#define LIVE_FAILED_STEP_US   1000
/* longest picture duration reported for playback pacing (ms) */
#define MAX_FRAME_MS          5000

typedef struct Channel {
    pthread_mutex_t io;
    pthread_mutex_t st;
    int status;                 /* atomic */
    int abort_req;              /* atomic */
    int64_t deadline;           /* atomic; av_gettime_relative() limit, 0 = none */

    /* --- io --- */
    AVFormatContext *fmt;
    AVPacket *pkt;
    int vidx;
    AVRational vtb;
    AVRational vfps;
    AVCodecContext *vdec;
    AVFrame *vframe;            /* last decoded picture */
    AVFrame *vtmp;
    int have_picture;
    int read_failed;            /* av_read_frame failed: the input is finished */
    int dropping;               /* video packets are being dropped (decode == false) */
    int need_key;
    int key_wait;
    int64_t prev_ts;

    struct SwsContext *sws;
    int sws_key[7];             /* fw, fh, sfmt, ow, oh, full range, colorspace */
    int out_w, out_h;
    uint8_t *out_buf;
    jbyteArray out_ref;         /* global ref */

    /* --- st --- */
    int aidx;
    AVCodecParameters *apar;
    AVRational atb;
    AVCodecContext *adec;
    AVFrame *aframe;
    SwrContext *swr;
    int swr_rate;
    int swr_fmt;
    AVChannelLayout swr_layout;
    uint8_t *pcm;
    int pcm_len;
    int pcm_cap;
} Channel;

static Channel g_ch[MAX_CH];
static pthread_once_t g_once = PTHREAD_ONCE_INIT;
static int g_last_audio_ch = -1;                /* atomic */
static _Thread_local int tl_last_audio_ch = -1; /* channel whose audio this thread last stepped */

/* ------------------------------------------------------------------ */

static void global_init(void)
{
    int i;
    for (i = 0; i < MAX_CH; i++) {
        Channel *c = &g_ch[i];
        memset(c, 0, sizeof(*c));
        pthread_mutex_init(&c->io, NULL);
        pthread_mutex_init(&c->st, NULL);
        c->status = VIDEO_DISCONN;
        c->vidx = -1;
        c->aidx = -1;
        c->prev_ts = AV_NOPTS_VALUE;
    }
    av_log_set_level(AV_LOG_ERROR);
    avformat_network_init();
}

static Channel *get_ch(jint ch)
{
    pthread_once(&g_once, global_init);
    if (ch < 0 || ch >= MAX_CH)
        return NULL;
    return &g_ch[ch];
}

static int get_status(Channel *c)
{
    return __atomic_load_n(&c->status, __ATOMIC_ACQUIRE);
}

static void set_status(Channel *c, int s)
{
    __atomic_store_n(&c->status, s, __ATOMIC_RELEASE);
}

static void set_deadline(Channel *c, int64_t us)
{
    int64_t d = us > 0 ? av_gettime_relative() + us : 0;
    __atomic_store_n(&c->deadline, d, __ATOMIC_RELAXED);
}

static int interrupt_cb(void *opaque)
{
    Channel *c = opaque;
    int64_t d;
    if (__atomic_load_n(&c->abort_req, __ATOMIC_RELAXED))
        return 1;
    d = __atomic_load_n(&c->deadline, __ATOMIC_RELAXED);
    return d > 0 && av_gettime_relative() > d;
}

static void log_err(int ch, const char *what, int err)
{
    char buf[AV_ERROR_MAX_STRING_SIZE];
    if (av_strerror(err, buf, sizeof(buf)) < 0)
        snprintf(buf, sizeof(buf), "error %d", err);
    fprintf(stderr, "VideoDecoder[%d]: %s: %s\n", ch, what, buf);
}

/* ------------------------------------------------------------------ */
/* audio (caller holds st)                                             */

static void audio_close_locked(Channel *c)
{
    avcodec_free_context(&c->adec);
    av_frame_free(&c->aframe);
    swr_free(&c->swr);
    av_channel_layout_uninit(&c->swr_layout);
    c->swr_rate = 0;
    c->swr_fmt = AV_SAMPLE_FMT_NONE;
    av_freep(&c->pcm);
    c->pcm_len = 0;
    c->pcm_cap = 0;
}

static int audio_setup_swr(Channel *c, int rate, int fmt, const AVChannelLayout *layout)
{
    AVChannelLayout in = { 0 };
    AVChannelLayout out = AV_CHANNEL_LAYOUT_MONO;
    int ret;

    if (c->swr && c->swr_rate == rate && c->swr_fmt == fmt &&
        av_channel_layout_compare(&c->swr_layout, layout) == 0)
        return 0;

    swr_free(&c->swr);
    av_channel_layout_uninit(&c->swr_layout);
    c->swr_rate = 0;
    c->swr_fmt = AV_SAMPLE_FMT_NONE;

    if (rate <= 0 || fmt < 0 || layout->nb_channels <= 0)
        return AVERROR(EINVAL);

    if (layout->order == AV_CHANNEL_ORDER_UNSPEC || !av_channel_layout_check(layout))
        av_channel_layout_default(&in, layout->nb_channels);
    else if ((ret = av_channel_layout_copy(&in, layout)) < 0)
        return ret;

    ret = swr_alloc_set_opts2(&c->swr, &out, AV_SAMPLE_FMT_S16, AUDIO_OUT_RATE,
                              &in, fmt, rate, 0, NULL);
    if (ret >= 0)
        ret = swr_init(c->swr);
    av_channel_layout_uninit(&in);
    if (ret < 0) {
        swr_free(&c->swr);
        return ret;
    }
    if ((ret = av_channel_layout_copy(&c->swr_layout, layout)) < 0) {
        swr_free(&c->swr);
        return ret;
    }
    c->swr_rate = rate;
    c->swr_fmt = fmt;
    return 0;
}

static int audio_append(Channel *c, const AVFrame *f)
{
    int out_max, n, need;
    uint8_t *dst;

    if (audio_setup_swr(c, f->sample_rate, f->format, &f->ch_layout) < 0)
        return -1;
    out_max = swr_get_out_samples(c->swr, f->nb_samples);
    if (out_max <= 0)
        return 0;
    need = c->pcm_len + out_max * 2;
    if (need > MAX_PCM_BYTES)
        return -1;
    if (need > c->pcm_cap) {
        int cap = need + 4096;
        uint8_t *p = av_realloc(c->pcm, cap);
        if (!p)
            return -1;
        c->pcm = p;
        c->pcm_cap = cap;
    }
    dst = c->pcm + c->pcm_len;
    n = swr_convert(c->swr, &dst, out_max, (const uint8_t **)f->extended_data, f->nb_samples);
    if (n < 0)
        return -1;
    c->pcm_len += n * 2;
    return n;
}

/* decoder thread, io held: an audio packet or a packet of another stream */
static int step_audio(Channel *c, const AVPacket *pkt)
{
    int ret, r = STEP_NOTHING;
    int si = pkt->stream_index;

    pthread_mutex_lock(&c->st);

    /* an audio stream that appeared only after probing */
    if (c->aidx < 0 && si >= 0 && si < (int)c->fmt->nb_streams &&
        c->fmt->streams[si]->codecpar->codec_type == AVMEDIA_TYPE_AUDIO) {
        AVCodecParameters *par = avcodec_parameters_alloc();
        if (par && avcodec_parameters_copy(par, c->fmt->streams[si]->codecpar) >= 0) {
            avcodec_parameters_free(&c->apar);
            c->apar = par;
            c->atb = c->fmt->streams[si]->time_base;
            c->aidx = si;
        } else {
            avcodec_parameters_free(&par);
        }
    }

    if (si == c->aidx && c->adec) {
        c->pcm_len = 0;
        ret = avcodec_send_packet(c->adec, pkt);
        if (ret >= 0 || ret == AVERROR(EAGAIN)) {
            while (avcodec_receive_frame(c->adec, c->aframe) >= 0) {
                audio_append(c, c->aframe);
                av_frame_unref(c->aframe);
            }
        }
        if (c->pcm_len > 0)
            r = STEP_AUDIO_OK;
    }

    pthread_mutex_unlock(&c->st);
    return r;
}

/* ------------------------------------------------------------------ */
/* video (caller holds io)                                             */

static int64_t picture_ms(Channel *c, const AVFrame *f, const AVPacket *pkt)
{
    int64_t d, ts, ms;

#if LIBAVUTIL_VERSION_MAJOR >= 58 || defined(FF_API_PKT_DURATION)
    d = f->duration;
#else
    d = f->pkt_duration;
#endif
    ts = f->best_effort_timestamp;
    if (ts == AV_NOPTS_VALUE)
        ts = f->pts;
    if (d <= 0)
        d = pkt->duration;
    if (d <= 0 && ts != AV_NOPTS_VALUE && c->prev_ts != AV_NOPTS_VALUE && ts > c->prev_ts)
        d = ts - c->prev_ts;
    if (ts != AV_NOPTS_VALUE)
        c->prev_ts = ts;

    if (d > 0 && c->vtb.num > 0 && c->vtb.den > 0)
        ms = av_rescale_q_rnd(d, c->vtb, (AVRational){ 1, 1000 },
                              AV_ROUND_NEAR_INF | AV_ROUND_PASS_MINMAX);
    else if (c->vfps.num > 0 && c->vfps.den > 0)
        ms = av_rescale_rnd(1000, c->vfps.den, c->vfps.num, AV_ROUND_NEAR_INF);
    else
        ms = 0;
    if (ms < 0)
        ms = 0;
    if (ms > MAX_FRAME_MS)
        ms = MAX_FRAME_MS;
    return ms;
}

static int step_video(Channel *c, const AVPacket *pkt, int decode, int64_t *ms)
{
    int ret, got = 0, failed = 0;

    if (!decode) {
        c->dropping = 1;
        return STEP_NOTHING;
    }
    if (c->dropping) {
        /* packets were dropped: restart the decoder at the next key frame */
        avcodec_flush_buffers(c->vdec);
        c->dropping = 0;
        c->need_key = 1;
        c->key_wait = 0;
        c->prev_ts = AV_NOPTS_VALUE;
    }
    if (c->need_key) {
        if (!(pkt->flags & AV_PKT_FLAG_KEY) && c->key_wait < KEY_WAIT_MAX) {
            c->key_wait++;
            return STEP_NOTHING;
        }
        c->need_key = 0;
    }

    ret = avcodec_send_packet(c->vdec, pkt);
    if (ret < 0 && ret != AVERROR(EAGAIN) && ret != AVERROR_EOF)
        failed = 1;
    for (;;) {
        ret = avcodec_receive_frame(c->vdec, c->vtmp);
        if (ret < 0) {
            if (ret != AVERROR(EAGAIN) && ret != AVERROR_EOF)
                failed = 1;
            break;
        }
        av_frame_unref(c->vframe);
        av_frame_move_ref(c->vframe, c->vtmp);
        c->have_picture = 1;
        *ms = picture_ms(c, c->vframe, pkt);
        got = 1;
    }
    if (got)
        return STEP_VIDEO_OK;
    return failed ? STEP_VIDEO_FAILED : STEP_NOTHING;
}

/* ------------------------------------------------------------------ */
/* open / close                                                        */

/* io held; frees everything the channel holds and sets status 0 */
static int close_locked(JNIEnv *env, Channel *c)
{
    int was_open;

    pthread_mutex_lock(&c->st);
    was_open = c->fmt != NULL;
    audio_close_locked(c);
    avcodec_parameters_free(&c->apar);
    c->aidx = -1;
    set_status(c, VIDEO_DISCONN);
    pthread_mutex_unlock(&c->st);

    avcodec_free_context(&c->vdec);
    av_frame_free(&c->vframe);
    av_frame_free(&c->vtmp);
    av_packet_free(&c->pkt);
    if (c->fmt) {
        set_deadline(c, CLOSE_DEADLINE_US);
        avformat_close_input(&c->fmt);
        set_deadline(c, 0);
    }
    c->vidx = -1;
    c->have_picture = 0;
    c->read_failed = 0;
    c->dropping = 0;
    c->need_key = 0;
    c->key_wait = 0;
    c->prev_ts = AV_NOPTS_VALUE;

    sws_freeContext(c->sws);
    c->sws = NULL;
    memset(c->sws_key, 0, sizeof(c->sws_key));
    av_freep(&c->out_buf);
    if (c->out_ref) {
        if (env)
            (*env)->DeleteGlobalRef(env, c->out_ref);
        c->out_ref = NULL;
    }
    c->out_w = c->out_h = 0;
    return was_open;
}

/* io held */
static int open_locked(Channel *c, int ch, const char *url, int is_http)
{
    AVDictionary *opts = NULL;
    AVFormatContext *fmt;
    const AVCodec *codec;
    AVStream *st;
    int ret, vidx, aidx;
    char tmo[32];

    pthread_mutex_lock(&c->st);
    set_status(c, VIDEO_CONNING);
    pthread_mutex_unlock(&c->st);

    fmt = avformat_alloc_context();
    if (!fmt)
        return AVERROR(ENOMEM);
    fmt->interrupt_callback.callback = interrupt_cb;
    fmt->interrupt_callback.opaque = c;
    fmt->probesize = PROBE_SIZE;
    fmt->max_analyze_duration = ANALYZE_DURATION_US;

    snprintf(tmo, sizeof(tmo), "%d", IO_TIMEOUT_US);
    av_dict_set(&opts, "timeout", tmo, 0);
    if (av_strncasecmp(url, "rtsp://", 7) == 0)
        av_dict_set(&opts, "rtsp_transport", is_http ? "http" : "tcp", 0);

    set_deadline(c, OPEN_DEADLINE_US);
    ret = avformat_open_input(&fmt, url, NULL, &opts);   /* frees fmt on failure */
    set_deadline(c, 0);
    av_dict_free(&opts);
    if (ret < 0) {
        log_err(ch, "open input", ret);
        return ret;
    }
    c->fmt = fmt;

    set_deadline(c, PROBE_DEADLINE_US);
    ret = avformat_find_stream_info(c->fmt, NULL);
    set_deadline(c, 0);
    if (ret < 0) {
        log_err(ch, "find stream info", ret);
        return ret;
    }

    vidx = av_find_best_stream(c->fmt, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
    if (vidx < 0) {
        log_err(ch, "no video stream", vidx);
        return vidx;
    }
    st = c->fmt->streams[vidx];
    codec = avcodec_find_decoder(st->codecpar->codec_id);
    if (!codec) {
        log_err(ch, "no video decoder", AVERROR_DECODER_NOT_FOUND);
        return AVERROR_DECODER_NOT_FOUND;
    }
    c->vdec = avcodec_alloc_context3(codec);
    if (!c->vdec)
        return AVERROR(ENOMEM);
    if ((ret = avcodec_parameters_to_context(c->vdec, st->codecpar)) < 0)
        return ret;
    c->vdec->pkt_timebase = st->time_base;
    if ((ret = avcodec_open2(c->vdec, codec, NULL)) < 0) {
        log_err(ch, "open video decoder", ret);
        return ret;
    }
    c->vidx = vidx;
    c->vtb = st->time_base;
    c->vfps = st->avg_frame_rate;
    if (c->vfps.num <= 0 || c->vfps.den <= 0)
        c->vfps = st->r_frame_rate;

    c->pkt = av_packet_alloc();
    c->vframe = av_frame_alloc();
    c->vtmp = av_frame_alloc();
    if (!c->pkt || !c->vframe || !c->vtmp)
        return AVERROR(ENOMEM);
    c->have_picture = 0;
    c->read_failed = 0;
    c->dropping = 0;
    c->need_key = 1;            /* start at a key frame (bounded by KEY_WAIT_MAX) */
    c->key_wait = 0;
    c->prev_ts = AV_NOPTS_VALUE;

    aidx = av_find_best_stream(c->fmt, AVMEDIA_TYPE_AUDIO, -1, vidx, NULL, 0);
    if (aidx < 0)
        aidx = av_find_best_stream(c->fmt, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);

    pthread_mutex_lock(&c->st);
    if (aidx >= 0) {
        c->apar = avcodec_parameters_alloc();
        if (c->apar && avcodec_parameters_copy(c->apar, c->fmt->streams[aidx]->codecpar) >= 0) {
            c->aidx = aidx;
            c->atb = c->fmt->streams[aidx]->time_base;
        } else {
            avcodec_parameters_free(&c->apar);
        }
    }
    set_status(c, VIDEO_CONNED);
    pthread_mutex_unlock(&c->st);
    return 0;
}

/* ------------------------------------------------------------------ */
/* JNI                                                                 */

JNIEXPORT void JNICALL
Java_com_beldeza_campro_mobile_service_VideoDecoder_ndtInit(JNIEnv *env, jobject thiz)
{
    (void)env;
    (void)thiz;
    /* once per process; later calls (other VideoDecoder instances) keep open channels */
    pthread_once(&g_once, global_init);
}

JNIEXPORT jint JNICALL
Java_com_beldeza_campro_mobile_service_VideoDecoder_ndtGetChOpenStatus(JNIEnv *env, jclass cls, jint ch)
{
    Channel *c = get_ch(ch);
    (void)env;
    (void)cls;
    return c ? get_status(c) : VIDEO_DISCONN;
}

JNIEXPORT jboolean JNICALL
Java_com_beldeza_campro_mobile_service_VideoDecoder_ndtOpen(JNIEnv *env, jclass cls, jint ch,
                                                            jstring url, jboolean is_http)
{
    Channel *c = get_ch(ch);
    const char *curl;
    int ret;

    (void)cls;
    if (!c || !url)
        return JNI_FALSE;
    curl = (*env)->GetStringUTFChars(env, url, NULL);
    if (!curl)
        return JNI_FALSE;

    pthread_mutex_lock(&c->io);
    if (c->fmt)
        close_locked(env, c);           /* still open: start afresh */
    __atomic_store_n(&c->abort_req, 0, __ATOMIC_RELAXED);
    ret = open_locked(c, ch, curl, is_http == JNI_TRUE);
    if (ret < 0)
        close_locked(env, c);
    pthread_mutex_unlock(&c->io);

    (*env)->ReleaseStringUTFChars(env, url, curl);
    return ret < 0 ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_beldeza_campro_mobile_service_VideoDecoder_ndtClose(JNIEnv *env, jclass cls, jint ch)
{
    Channel *c = get_ch(ch);
    int was_open;

    (void)cls;
    if (!c)
        return JNI_FALSE;
    /* abort I/O another thread may be blocked in on this channel */
    __atomic_store_n(&c->abort_req, 1, __ATOMIC_RELAXED);
    pthread_mutex_lock(&c->io);
    was_open = close_locked(env, c);
    __atomic_store_n(&c->abort_req, 0, __ATOMIC_RELAXED);
    pthread_mutex_unlock(&c->io);
    return was_open ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL
Java_com_beldeza_campro_mobile_service_VideoDecoder_ndtStepFrame(JNIEnv *env, jclass cls, jint ch,
                                                                 jboolean decode, jlongArray p)
{
    Channel *c = get_ch(ch);
    int64_t ms = -1;
    int ret, r;

    (void)cls;
    if (!c)
        return STEP_READ_FAILED;

    pthread_mutex_lock(&c->io);
    if (!c->fmt || !c->pkt || get_status(c) != VIDEO_CONNED) {
        pthread_mutex_unlock(&c->io);
        return STEP_READ_FAILED;
    }

    if (c->read_failed) {
        /*
         * The input already failed (end of file, timeout, connection lost): do not
         * block again for the timeout on every call, so that the caller's failure
         * count reaches its limit and it reconnects. A live channel (p holds -1)
         * waits about a millisecond, as a read that finds nothing does, so that the
         * caller's 10000 failures stand for some ten seconds without pictures; a
         * playback's end is answered at once. The caller does not count failures
         * while it is not decoding, so do not let it spin then.
         */
        jlong v = 0;
        pthread_mutex_unlock(&c->io);
        if (p && (*env)->GetArrayLength(env, p) > 0)
            (*env)->GetLongArrayRegion(env, p, 0, 1, &v);
        if (decode != JNI_TRUE)
            av_usleep(FAILED_IDLE_US);
        else if (!p || v < 0)
            av_usleep(LIVE_FAILED_STEP_US);
        return STEP_READ_FAILED;
    }

    set_deadline(c, READ_DEADLINE_US);
    ret = av_read_frame(c->fmt, c->pkt);
    set_deadline(c, 0);
    if (ret < 0) {
        if (ret == AVERROR(EAGAIN)) {
            pthread_mutex_unlock(&c->io);
            return STEP_NOTHING;
        }
        c->read_failed = 1;
        pthread_mutex_unlock(&c->io);
        return STEP_READ_FAILED;
    }

    if (c->pkt->stream_index == c->vidx)
        r = step_video(c, c->pkt, decode == JNI_TRUE, &ms);
    else
        r = step_audio(c, c->pkt);
    av_packet_unref(c->pkt);
    pthread_mutex_unlock(&c->io);

    if (r == STEP_VIDEO_OK && p && ms >= 0 && (*env)->GetArrayLength(env, p) > 0) {
        jlong v;
        (*env)->GetLongArrayRegion(env, p, 0, 1, &v);
        if (v >= 0) {
            v = (jlong)ms;
            (*env)->SetLongArrayRegion(env, p, 0, 1, &v);
        }
    } else if (r == STEP_AUDIO_OK) {
        tl_last_audio_ch = ch;
        __atomic_store_n(&g_last_audio_ch, ch, __ATOMIC_RELAXED);
    }
    return r;
}

JNIEXPORT void JNICALL
Java_com_beldeza_campro_mobile_service_VideoDecoder_ndtSetupScaler(JNIEnv *env, jclass cls, jint ch,
                                                                   jint width, jint height,
                                                                   jbyteArray ds)
{
    Channel *c = get_ch(ch);
    int64_t bytes;

    (void)cls;
    if (!c)
        return;

    pthread_mutex_lock(&c->io);
    /* drop the previous target */
    if (c->out_ref) {
        (*env)->DeleteGlobalRef(env, c->out_ref);
        c->out_ref = NULL;
    }
    av_freep(&c->out_buf);
    c->out_w = c->out_h = 0;

    /* refuse sizes that do not fit the Java buffer */
    if (ds && width > 0 && height > 0 && width <= MAX_OUT_PIXELS && height <= MAX_OUT_PIXELS &&
        (int64_t)width * height <= MAX_OUT_PIXELS) {
        bytes = (int64_t)width * height * 2;
        if ((*env)->GetArrayLength(env, ds) >= bytes) {
            c->out_buf = av_mallocz((size_t)bytes + (size_t)width * 2 + OUT_PAD);
            if (c->out_buf) {
                c->out_ref = (*env)->NewGlobalRef(env, ds);
                if (c->out_ref) {
                    c->out_w = width;
                    c->out_h = height;
                } else {
                    av_freep(&c->out_buf);
                }
            }
        }
    }
    pthread_mutex_unlock(&c->io);
}

static enum AVPixelFormat plain_yuv(enum AVPixelFormat f, int *full)
{
    switch (f) {
    case AV_PIX_FMT_YUVJ420P: *full = 1; return AV_PIX_FMT_YUV420P;
    case AV_PIX_FMT_YUVJ422P: *full = 1; return AV_PIX_FMT_YUV422P;
    case AV_PIX_FMT_YUVJ444P: *full = 1; return AV_PIX_FMT_YUV444P;
    case AV_PIX_FMT_YUVJ440P: *full = 1; return AV_PIX_FMT_YUV440P;
    case AV_PIX_FMT_YUVJ411P: *full = 1; return AV_PIX_FMT_YUV411P;
    default: return f;
    }
}

JNIEXPORT void JNICALL
Java_com_beldeza_campro_mobile_service_VideoDecoder_ndtGetImage(JNIEnv *env, jclass cls, jint ch)
{
    Channel *c = get_ch(ch);
    const AVPixFmtDescriptor *desc;
    enum AVPixelFormat sfmt;
    AVFrame *f;
    int full, cs, key[7];
    uint8_t *dst[4];
    int dst_stride[4];

    (void)cls;
    if (!c)
        return;

    pthread_mutex_lock(&c->io);
    f = c->vframe;
    if (!c->out_ref || !c->out_buf || c->out_w <= 0 || c->out_h <= 0 ||
        !c->have_picture || !f || f->width <= 0 || f->height <= 0 || f->format < 0)
        goto out;

    full = f->color_range == AVCOL_RANGE_JPEG;
    sfmt = plain_yuv((enum AVPixelFormat)f->format, &full);
    cs = (f->colorspace > 0 && f->colorspace <= 10) ? (int)f->colorspace : SWS_CS_DEFAULT;

    c->sws = sws_getCachedContext(c->sws, f->width, f->height, sfmt,
                                  c->out_w, c->out_h, AV_PIX_FMT_RGB565LE,
                                  SWS_BILINEAR, NULL, NULL, NULL);
    if (!c->sws) {
        memset(c->sws_key, 0, sizeof(c->sws_key));
        goto out;
    }
    key[0] = f->width; key[1] = f->height; key[2] = sfmt;
    key[3] = c->out_w; key[4] = c->out_h; key[5] = full; key[6] = cs;
    if (memcmp(key, c->sws_key, sizeof(key)) != 0) {
        desc = av_pix_fmt_desc_get(sfmt);
        if (desc && !(desc->flags & (AV_PIX_FMT_FLAG_RGB | AV_PIX_FMT_FLAG_PAL)) &&
            desc->nb_components >= 3) {
            int *inv_table, *table, src_range, dst_range, brightness, contrast, saturation;
            if (sws_getColorspaceDetails(c->sws, &inv_table, &src_range, &table, &dst_range,
                                         &brightness, &contrast, &saturation) >= 0)
                sws_setColorspaceDetails(c->sws, sws_getCoefficients(cs), full, table,
                                         dst_range, brightness, contrast, saturation);
        }
        memcpy(c->sws_key, key, sizeof(key));
    }

    memset(dst, 0, sizeof(dst));
    memset(dst_stride, 0, sizeof(dst_stride));
    dst[0] = c->out_buf;
    dst_stride[0] = c->out_w * 2;
    if (sws_scale(c->sws, (const uint8_t *const *)f->data, f->linesize, 0, f->height,
                  dst, dst_stride) > 0)
        (*env)->SetByteArrayRegion(env, c->out_ref, 0, c->out_w * c->out_h * 2,
                                   (const jbyte *)c->out_buf);
out:
    pthread_mutex_unlock(&c->io);
}

JNIEXPORT jboolean JNICALL
Java_com_beldeza_campro_mobile_service_VideoDecoder_ndtOpenAudioOut(JNIEnv *env, jclass cls, jint ch)
{
    Channel *c = get_ch(ch);
    const AVCodec *codec;
    int ok = 0, ret;

    (void)env;
    (void)cls;
    if (!c)
        return JNI_FALSE;

    pthread_mutex_lock(&c->st);
    if (get_status(c) != VIDEO_CONNED || c->aidx < 0 || !c->apar)
        goto out;
    if (c->adec) {
        ok = 1;
        goto out;
    }
    codec = avcodec_find_decoder(c->apar->codec_id);
    if (!codec)
        goto out;
    c->adec = avcodec_alloc_context3(codec);
    c->aframe = av_frame_alloc();
    if (!c->adec || !c->aframe)
        goto fail;
    if (avcodec_parameters_to_context(c->adec, c->apar) < 0)
        goto fail;
    c->adec->pkt_timebase = c->atb;
    if ((ret = avcodec_open2(c->adec, codec, NULL)) < 0) {
        log_err(ch, "open audio decoder", ret);
        goto fail;
    }
    /* resampler from the decoder's parameters; rebuilt from the decoded frames if they differ */
    if (c->adec->sample_rate > 0 && c->adec->sample_fmt != AV_SAMPLE_FMT_NONE &&
        c->adec->ch_layout.nb_channels > 0) {
        if ((ret = audio_setup_swr(c, c->adec->sample_rate, c->adec->sample_fmt,
                                   &c->adec->ch_layout)) < 0) {
            log_err(ch, "open resampler", ret);
            goto fail;
        }
    }
    c->pcm_len = 0;
    ok = 1;
    goto out;
fail:
    audio_close_locked(c);
out:
    pthread_mutex_unlock(&c->st);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL
Java_com_beldeza_campro_mobile_service_VideoDecoder_ndtGetAudioData(JNIEnv *env, jclass cls)
{
    Channel *c;
    jbyteArray arr;
    int ch = tl_last_audio_ch;

    (void)cls;
    if (ch < 0)
        ch = __atomic_load_n(&g_last_audio_ch, __ATOMIC_RELAXED);
    c = get_ch(ch);
    if (!c)
        return (*env)->NewByteArray(env, 0);

    pthread_mutex_lock(&c->st);
    arr = (*env)->NewByteArray(env, c->pcm_len);
    if (arr && c->pcm_len > 0)
        (*env)->SetByteArrayRegion(env, arr, 0, c->pcm_len, (const jbyte *)c->pcm);
    c->pcm_len = 0;
    pthread_mutex_unlock(&c->st);
    return arr;
}

JNIEXPORT void JNICALL
Java_com_beldeza_campro_mobile_service_VideoDecoder_ndtCloseAudioOut(JNIEnv *env, jclass cls, jint ch)
{
    Channel *c = get_ch(ch);

    (void)env;
    (void)cls;
    if (!c)
        return;
    pthread_mutex_lock(&c->st);
    audio_close_locked(c);
    pthread_mutex_unlock(&c->st);
}
