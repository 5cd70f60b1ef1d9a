/* JNI glue of talrano.ffmpeg: transcodes a clip's video to H.264 (libx264) in MP4, audio copied when MP4 takes it. */
#include <jni.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>
#include <libavutil/avstring.h>

static volatile int status;

typedef struct {
	AVFormatContext *ic, *oc;
	AVCodecContext *dec, *enc;
	struct SwsContext *sws;
	AVFrame *f, *yuv;
	AVPacket *pkt;
	int vi, ai, ovi, oai;
	int64_t start, dur;
} T;

static int encode(T *t, AVFrame *f)
{
	int r = avcodec_send_frame(t->enc, f);
	while (r >= 0) {
		if ((r = avcodec_receive_packet(t->enc, t->pkt)) < 0) return r == AVERROR(EAGAIN) || r == AVERROR_EOF ? 0 : r;
		av_packet_rescale_ts(t->pkt, t->enc->time_base, t->oc->streams[t->ovi]->time_base);
		t->pkt->stream_index = t->ovi;
		r = av_interleaved_write_frame(t->oc, t->pkt);
	}
	return r;
}

static int decode(T *t, AVPacket *p)
{
	int r = avcodec_send_packet(t->dec, p);
	while (r >= 0) {
		if ((r = avcodec_receive_frame(t->dec, t->f)) < 0) return r == AVERROR(EAGAIN) || r == AVERROR_EOF ? 0 : r;
		t->sws = sws_getCachedContext(t->sws, t->f->width, t->f->height, t->f->format,
				t->enc->width, t->enc->height, AV_PIX_FMT_YUV420P, SWS_BILINEAR, NULL, NULL, NULL);
		if (!t->sws || (r = av_frame_make_writable(t->yuv)) < 0) return AVERROR(ENOMEM);
		sws_scale(t->sws, (const uint8_t *const *)t->f->data, t->f->linesize, 0, t->f->height, t->yuv->data, t->yuv->linesize);
		t->yuv->pts = t->f->best_effort_timestamp;
		if (t->dur > 0 && t->yuv->pts != AV_NOPTS_VALUE) {
			int64_t p100 = av_rescale_q(t->yuv->pts - t->start, t->ic->streams[t->vi]->time_base, AV_TIME_BASE_Q) * 100 / t->dur;
			status = p100 < 0 ? 0 : p100 > 99 ? 99 : (int)p100;
		}
		av_frame_unref(t->f);
		r = encode(t, t->yuv);
	}
	return r;
}

static int transcode(T *t, const char *src, const char *dst)
{
	const AVCodec *dc, *ec = avcodec_find_encoder_by_name("libx264");
	AVStream *is, *os;
	int r;
	if (!ec) return AVERROR_ENCODER_NOT_FOUND;
	if ((r = avformat_open_input(&t->ic, src, NULL, NULL)) < 0 || (r = avformat_find_stream_info(t->ic, NULL)) < 0) return r;
	if ((t->vi = r = av_find_best_stream(t->ic, AVMEDIA_TYPE_VIDEO, -1, -1, &dc, 0)) < 0) return r;
	is = t->ic->streams[t->vi];
	t->start = is->start_time == AV_NOPTS_VALUE ? 0 : is->start_time;
	t->dur = t->ic->duration > 0 ? t->ic->duration : av_rescale_q(is->duration, is->time_base, AV_TIME_BASE_Q);
	if (!(t->dec = avcodec_alloc_context3(dc)) || (r = avcodec_parameters_to_context(t->dec, is->codecpar)) < 0) return r < 0 ? r : AVERROR(ENOMEM);
	t->dec->pkt_timebase = is->time_base;
	if ((r = avcodec_open2(t->dec, dc, NULL)) < 0) return r;

	if ((r = avformat_alloc_output_context2(&t->oc, NULL, "mp4", dst)) < 0) return r;
	if (!(t->enc = avcodec_alloc_context3(ec)) || !(os = avformat_new_stream(t->oc, NULL))) return AVERROR(ENOMEM);
	t->ovi = os->index;
	t->enc->width = t->dec->width & ~1;
	t->enc->height = t->dec->height & ~1;
	t->enc->sample_aspect_ratio = t->dec->sample_aspect_ratio;
	t->enc->pix_fmt = AV_PIX_FMT_YUV420P;
	t->enc->time_base = is->time_base;
	t->enc->framerate = av_guess_frame_rate(t->ic, is, NULL);
	if (t->oc->oformat->flags & AVFMT_GLOBALHEADER) t->enc->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
	if ((r = avcodec_open2(t->enc, ec, NULL)) < 0 || (r = avcodec_parameters_from_context(os->codecpar, t->enc)) < 0) return r;
	os->time_base = t->enc->time_base;
	{	/* keeps the camera's rotation */
		size_t n;
		uint8_t *m = av_stream_get_side_data(is, AV_PKT_DATA_DISPLAYMATRIX, &n), *d;
		if (m && (d = av_stream_new_side_data(os, AV_PKT_DATA_DISPLAYMATRIX, n))) memcpy(d, m, n);
	}
	t->ai = av_find_best_stream(t->ic, AVMEDIA_TYPE_AUDIO, -1, t->vi, NULL, 0);
	if (t->ai >= 0 && avformat_query_codec(t->oc->oformat, t->ic->streams[t->ai]->codecpar->codec_id, FF_COMPLIANCE_NORMAL) == 1) {
		if (!(os = avformat_new_stream(t->oc, NULL)) || (r = avcodec_parameters_copy(os->codecpar, t->ic->streams[t->ai]->codecpar)) < 0) return r < 0 ? r : AVERROR(ENOMEM);
		os->codecpar->codec_tag = 0;
		os->time_base = t->ic->streams[t->ai]->time_base;
		t->oai = os->index;
	} else t->ai = -1;

	if ((r = avio_open(&t->oc->pb, dst, AVIO_FLAG_WRITE)) < 0 || (r = avformat_write_header(t->oc, NULL)) < 0) return r;
	if (!(t->f = av_frame_alloc()) || !(t->yuv = av_frame_alloc()) || !(t->pkt = av_packet_alloc())) return AVERROR(ENOMEM);
	t->yuv->format = AV_PIX_FMT_YUV420P;
	t->yuv->width = t->enc->width;
	t->yuv->height = t->enc->height;
	if ((r = av_frame_get_buffer(t->yuv, 0)) < 0) return r;
	{
		AVPacket *p = av_packet_alloc();
		if (!p) return AVERROR(ENOMEM);
		while ((r = av_read_frame(t->ic, p)) >= 0) {
			if (p->stream_index == t->vi) r = decode(t, p);
			else if (p->stream_index == t->ai) {
				av_packet_rescale_ts(p, t->ic->streams[t->ai]->time_base, t->oc->streams[t->oai]->time_base);
				p->stream_index = t->oai;
				p->pos = -1;
				r = av_interleaved_write_frame(t->oc, p);
			}
			av_packet_unref(p);
			if (r < 0) break;
		}
		av_packet_free(&p);
	}
	if (r < 0 && r != AVERROR_EOF) return r;
	if ((r = decode(t, NULL)) < 0 || (r = encode(t, NULL)) < 0) return r;
	return av_write_trailer(t->oc);
}

JNIEXPORT jint JNICALL Java_talrano_ffmpeg_h264avcodec(JNIEnv *env, jobject obj, jstring jsrc, jstring jdir)
{
	const char *src = (*env)->GetStringUTFChars(env, jsrc, NULL), *dir = (*env)->GetStringUTFChars(env, jdir, NULL);
	const char *name = strrchr(src, '/') ? strrchr(src, '/') + 1 : src;
	char *dst = av_asprintf("%scheMeng_%s", dir, name);
	T t = { 0 };
	int r;
	status = 0;
	av_log_set_level(AV_LOG_ERROR);
	r = dst ? transcode(&t, src, dst) : AVERROR(ENOMEM);
	if (t.oc && t.oc->pb) avio_closep(&t.oc->pb);
	avformat_free_context(t.oc);
	avformat_close_input(&t.ic);
	avcodec_free_context(&t.dec);
	avcodec_free_context(&t.enc);
	sws_freeContext(t.sws);
	av_frame_free(&t.f);
	av_frame_free(&t.yuv);
	av_packet_free(&t.pkt);
	av_free(dst);
	(*env)->ReleaseStringUTFChars(env, jsrc, src);
	(*env)->ReleaseStringUTFChars(env, jdir, dir);
	status = 100;
	return r < 0 ? r : 0;
}

JNIEXPORT jint JNICALL Java_talrano_ffmpeg_GetAVCodecStatus(JNIEnv *env, jobject obj)
{
	return status;
}
