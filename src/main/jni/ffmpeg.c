/*
 * libffmpeg.so: "the served ffmpeg".
 *
 * VideoDecoder.java does System.loadLibrary("ffmpeg") before loading
 * libVideoDecoder.so. On this platform the decoder uses the system's ffmpeg
 * libraries (libavformat, libavcodec, libswscale, libswresample, libavutil),
 * so this library has no code of its own: it only exists so that the given
 * loadLibrary("ffmpeg") call finds a library, and it is linked with
 * -Wl,--no-as-needed against those five libraries so that loading it pulls
 * them into the process.
 */
