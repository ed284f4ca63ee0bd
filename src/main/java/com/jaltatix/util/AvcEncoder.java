/*
 * Encodes raw YUV frames to H.264 with the platform MediaCodec and splits each encoded frame into
 * RTP packets that are passed to VideoManager.handleH264Data; the same frames can also be written
 * to the shared BaseMuxer. The constructor configures and starts the codec, and offerEncoder is
 * then called once per frame, rebuilding the codec whenever close() or a failed setup has left it
 * null. RTP sequence numbers, the RTP timestamp and the saved parameter-set bytes live in fields
 * and carry over from one offerEncoder call to the next. Static helpers choose an encoder and
 * color format and convert, rotate or mirror YUV 4:2:0 buffers.
 */
package com.jaltatix.util;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.jaltatix.entity.RtpHeader;
import com.jaltatix.manager.VideoManager;

import java.nio.ByteBuffer;

public class AvcEncoder {
	private MediaCodec mediaCodec;
	private MediaFormat mediaFormat;
	/**
	 * Frames stamped so far; each call to getVideoPresentationTimeUs uses it and then adds one.
	 */
	private long frameIndex;
	/** Frame rate  */
	private int framerate;
	/** Width (pixels) */
	private int width;
	/** Height (pixels) */
	private int height;
	/** bit rate */
	private int bitRate;
	private static final String MIME  = "video/avc";
	/**
	 * Color format chosen by selectColorFormat, or 0 when the codec lists none that
	 * isRecognizedFormat accepts.
	 */
	private int colorFormat;
	private VideoManager videoManager;
	/**
	 * Sequence number of the last RTP packet built. It starts at the constructor's first sequence,
	 * so the first packet carries that value plus one.
	 */
	private short seq_num;
	private short lastSeq;
	/**
	 * RTP timestamp shared by every packet of the current frame, in 90 kHz clock units.
	 */
	private int ts_current;
	/**
	 * Added to ts_current once per frame. At 25 fps this is 90000 / 25 = 3600.
	 */
	private int timestamp_increse;
	/**
	 * Largest encoded frame sent as a single packet, and the slice size used for FU-A fragments.
	 */
	private final static short H264PacketSize = 1320;
	/**
	 * Copy of the first output buffer that starts with a start code. It is never sent alone and is
	 * put in front of key frames.
	 */
	private byte[] spsAndpps;
	long startPts;
	private int orientation;
	/**
	 * Format given to the muxer's video track, taken from the first output buffer's format.
	 */
	private MediaFormat MediaFormat_VideoTrack;
	private BaseMuxer mBaseMuxer;
	
	/**
	 * Counts IllegalStateExceptions from offerEncoder. No shown code resets it after construction.
	 */
	private int errorCount;
	/**
	 * Fields are set only on API 16 and later. On older platforms mediaCodec stays null and
	 * framerate stays 0.
	 */
	public AvcEncoder(VideoManager videoManager,int width, int height,int frameRate,int bitRate,int minband,int maxband,int direction,short fristSeq) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			this.videoManager = videoManager;
			this.width = width;
			this.height = height;
			this.framerate = frameRate;
			this.bitRate = bitRate;
			this.orientation = direction;
			this.seq_num = fristSeq;
			// Integer division toward zero. At 30 fps this gives 3000, and at 7 fps it gives
			// 12857, so the timestamp drifts slightly from the real clock.
			this.timestamp_increse = (int) (90000.0 / framerate);
			errorCount = 0;
			mBaseMuxer = BaseMuxer.getInstance();
			createMediaCodec();
		}
	}
	
	
	/**
	 * Builds, configures and starts an AVC encoder with the current size, rate and orientation. It
	 * returns false after any Exception or Error, leaving mediaCodec null through close().
	 */
	public boolean createMediaCodec() {
		boolean result = false;
		try {
			Log.e("AvcEncoder","begin");
			mediaCodec = MediaCodec.createEncoderByType(MIME);
			// color
			try {
				// On platforms that lack MediaCodec.getCodecInfo(), the catch below picks the
				// color format from the first listed AVC encoder instead.
				colorFormat = selectColorFormat(mediaCodec.getCodecInfo(), MIME);
			} catch (NoSuchMethodError e) {
				Log.e("selectColorFormat", e.getMessage());
				colorFormat = selectColorFormat(selectCodec(MIME), MIME);
			}

			//create MediaFormat
			if (orientation == 90 || orientation == 270) {
				// A 90 or 270 degree orientation means frames arrive already rotated, so the
				// encoded width and height are swapped. For example, 640x480 at 90 degrees becomes
				// 480x640.
				mediaFormat = MediaFormat.createVideoFormat(MIME, height, width);
			} else {
				mediaFormat = MediaFormat.createVideoFormat(MIME, width, height);
			}

			// MediaFormat.KEY_BIT_RATE.  bit rate
			mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// CBR: constant bit rate
				mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
			}

			// Frame rate of a video in frames per second
			mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);

			// one I frame every second
			mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL,1);
			
			// When no recognized format was found, the color format key is left unset.
			if(colorFormat>0){
				mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat); 
			}

			// Configuration must come before start(). If either one throws, result stays false.
			mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mediaCodec.start();
			result = true;
			Log.e("AvcEncoder","mediaCodec start");
		} catch (Exception e) {
			result = false;
			Log.e("AvcEncoder","Exception:"+e.getMessage());
		} catch (Error e) {
			result = false;
			Log.e("AvcEncoder","Error:"+e.getMessage());
		}
		// A codec that would not configure or start is let go, so the next frame creates it anew.
		if (!result) {
			close();
		}
		return result;
	}


	public void restartMediaCodec(){
	}
	
	public short getEndSeq(){
		return seq_num; 
	}


	/**
	 * Stops and releases the codec and then sets it to null, so the next offerEncoder call creates
	 * a new one.
	 */
	public void close() {
		try {
			if (mediaCodec != null) {
				// stop() has its own try so that release() still runs when stop throws, for
				// example on a codec that never started.
				try {
					mediaCodec.stop();
				} catch (Exception e) {
					Log.e("AvcEncoder ", "close mediaCodec:" + e.getMessage());
				}
				mediaCodec.release();
				mediaCodec = null;
			}
		} catch (Exception e) {
			Log.e("AvcEncoder", "close mediaCodec:" + e.getMessage());
		} catch (Error e) {
			Log.e("AvcEncoder", "Error:" + e.getMessage());
		}
	}
	
	/**
	 * Queues one raw frame and then drains every encoded buffer that is ready within 10 ms each.
	 * Each buffer goes to the muxer if needed, and then to RTP packetizing. Input must match the
	 * configured size and color format.
	 */
	public void offerEncoder(byte[] input) {
		Log.e("offerEncoder", "begin");
		
		// Covers a failed constructor setup or an earlier close(): if recreation fails again, the
		// frame is dropped.
		if (mediaCodec == null) {
			Log.e("offerEncoder", "mediaCodec is null");
			boolean result = createMediaCodec();
			Log.e("offerEncoder", "createMediaCodec:"+result);
			if (mediaCodec == null) {
				return;
			}
		}

		try {
			// The timestamp is taken before the input dequeue. A frame that finds no free input
			// buffer still uses up a frameIndex.
			long pts = getVideoPresentationTimeUs();
			
			ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
			Log.e("offerEncoder", "inputBuffers:"+inputBuffers.length);
			// A 10 ms timeout. If the result is negative, the frame is silently dropped.
			int inputBufferIndex = mediaCodec.dequeueInputBuffer(10000);
			Log.e("offerEncoder", "inputBufferIndex:"+inputBufferIndex);
			if (inputBufferIndex >= 0) {
				ByteBuffer inputBuffer;
				inputBuffer = inputBuffers[inputBufferIndex];
				inputBuffer.clear();
				// An input larger than the buffer throws BufferOverflowException, which the
				// generic Exception catch below logs.
				inputBuffer.put(input);
				mediaCodec.queueInputBuffer(inputBufferIndex, 0, input.length, pts, 0);
			}
			
			ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
			Log.e("offerEncoder", "outputBuffers:"+outputBuffers.length);
			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 10000);
			
			Log.e("offerEncoder", "outputBufferIndex:"+outputBufferIndex);
			// Output may lag input, so one call can send nothing or several earlier frames.
			while (outputBufferIndex >= 0) {
				ByteBuffer outputBuffer;
				outputBuffer = outputBuffers[outputBufferIndex];

				byte[] outData = new byte[bufferInfo.size];
				Log.e("offerEncoder", "outData length:"+outData.length);
				outputBuffer.get(outData);
				// Byte 4 is the first byte after a four-byte start code. Its low 5 bits are the
				// H.264 NAL unit type, and 5 marks an IDR key frame.
				int nalutype = outData[4] & 31;
				Log.e("offerEncoder", "nalutype:"+nalutype);

				// output format
				MediaFormat newFormat;

				// getOutputFormat(int) is missing on older platforms, so the catch falls back to
				// the configured input format.
				try {
					// getoutput maybe null
					newFormat = mediaCodec.getOutputFormat(outputBufferIndex);
				} catch (NoSuchMethodError e) {
					Log.e("offerEncoder", "getOutputFormat:"+e.getMessage());
					newFormat = mediaFormat;
				}
				// keep the format of the video track
				if(MediaFormat_VideoTrack == null){
					MediaFormat_VideoTrack = newFormat;
				}
				
				if (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
					if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						Log.e("offerEncoder", "INFO_OUTPUT_FORMAT_CHANGED");
						MediaFormat_VideoTrack = newFormat;
					} else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
						Log.e("offerEncoder", "BUFFER_FLAG_CODEC_CONFIG");
					} else if (mBaseMuxer.needMuxer()) {
						// Until the muxer holds a frame, non-key frames are skipped so that the
						// recording begins on a key frame.
						if(mBaseMuxer.getVideoFrameCount() == 0 && nalutype != 5){
							Log.e("offerEncoder", "muxer");
						}else if(MediaFormat_VideoTrack != null){
							mBaseMuxer.addVideoTrack(MediaFormat_VideoTrack);
							if(mBaseMuxer.isStarted() && bufferInfo.size != 0){
								long startWhen = mBaseMuxer.getPresentationTimeUs();
								// getVideoByteBuffer rewrites bufferInfo's offset, size, flags and
								// time in place. The size it sets equals outData.length, so the
								// RTP checks below are unaffected.
								ByteBuffer reformat = getVideoByteBuffer(outData,bufferInfo,startWhen);
								mBaseMuxer.writeSampleData(reformat,bufferInfo,true);
							}
						}
					}
				}
				
				
				
				// Only buffers whose first four bytes read as 1 are packetized. Anything else is
				// released without being sent.
				int naluHead = ByteUtil.byte2Int(outData, 0);
				Log.e("offerEncoder", "naluHead:"+naluHead);
				if (naluHead == 1) {// start code 0,0,0,1
					// The first such buffer is kept as spsAndpps instead of being sent. Every
					// later key frame is sent with these bytes in front.
					if (spsAndpps == null) {
						spsAndpps = new byte[outData.length];
						System.arraycopy(outData, 0, spsAndpps, 0, outData.length);
						StringBuffer sb = new StringBuffer();
						for(int i=0;i<spsAndpps.length;i++) {
							sb.append(spsAndpps[i]+",");
						}
						Log.e("offerEncoder", "spsAndpps:"+sb.toString());
					} else if (bufferInfo.size <= (100000 - spsAndpps.length - 14)) {
						// One timestamp a frame: every packet of this frame carries it.
						ts_current = ts_current + timestamp_increse;
						// Single NAL unit mode: the whole frame goes in one packet with the marker
						// bit set.
						if (outData.length <= H264PacketSize) {
							byte[] rtpheader = getRtpheader(1);
							byte[] sendData;
							// use the packmode 0
							if (nalutype == 5) {
								// Prefixing the parameter sets can make this packet longer than
								// H264PacketSize.
								byte[] allData = new byte[outData.length + spsAndpps.length];
								System.arraycopy(spsAndpps, 0, allData, 0, spsAndpps.length);
								System.arraycopy(outData, 0, allData, spsAndpps.length, outData.length);
								outData = allData;
							}
							sendData = new byte[rtpheader.length + outData.length];
							System.arraycopy(rtpheader, 0, sendData, 0, rtpheader.length);
							System.arraycopy(outData, 0, sendData, rtpheader.length, outData.length);
							Log.e("offerEncoder", "sendData:" + sendData.length);
							videoManager.handleH264Data(sendData);
						} else if (bufferInfo.size > H264PacketSize) {// larger than one packet
							// use the packmode 1
							int perpacLen = H264PacketSize;
							// Fragment count. For example, size 3000 gives packnum 2 and
							// lastpacklen 360, so the loop sends three packets of 1320, 1320 and
							// 360 bytes. Only the last one has the marker and the end flag set.
							int packnum = bufferInfo.size / perpacLen;

							// If the size is an exact multiple, for example 2640, lastpacklen is 0
							// and the final packet carries only the header and the two FU bytes.
							int lastpacklen = bufferInfo.size % perpacLen;

							for (int i = 0; i <= packnum; i++) {
								
								byte[] sendData = null;
								
								
								if (i == 0) {//start
									
									sendData = getSendData(outData, 0,128,0, i, perpacLen);
								} else if (i < packnum) {//middle
									sendData = getSendData(outData, 0,0,0, i, perpacLen);
									
								} else if (packnum == i) {//end
									
									// 1 sets the RTP marker bit, and 64 sets the FU header's end
									// bit.
									sendData = getSendData(outData, 1,0,64, i, lastpacklen);

								}
								Log.e("offerEncoder", "sendData:"+sendData.length);
								videoManager.handleH264Data(sendData);
							}
						}
					}

				}
				
				Log.e("offerEncoder", "releaseOutputBuffer:"+outputBufferIndex);
				// Every dequeued buffer is returned to the codec before the next one is requested.
				// Skipping this would starve the encoder of output buffers.
				mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
				outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 10000);
			}
		} catch (IllegalStateException e) {
			Log.e("offerEncoder", "IllegalStateException:"+e.getMessage());
			restartMediaCodec();
			// handleEncodeError fires only when the count is exactly 3, so later failures do not
			// call it again.
			errorCount++;
			if (errorCount == 3) {
				videoManager.handleEncodeError();
			}
		} catch (Exception e) {
			Log.e("offerEncoder", "Exception:"+e.getMessage());
		}catch(Error e){
			Log.e("AvcEncoder", "Error:"+e.getMessage());
		}
		Log.e("offerEncoder", "finish");
		
		
		
	}

	/**
	 * Builds the RTP header for the next packet: the sequence number is advanced first, and the
	 * frame's current timestamp is used. last becomes the marker bit. Payload type 96 is the first
	 * dynamic RTP type.
	 */
	public byte[] getRtpheader(int last) {
		// A short wraps around: 32767 + 1 becomes -32768.
		this.seq_num += 1;
		Log.w("testsend", "netseq:" +seq_num);
		
		// Casting the difference to short keeps it at 1 across a wrap, for example -32768 - 32767.
		short temp = (short) (seq_num - lastSeq);
		Log.w("testsend", "last:" +lastSeq + ",differ:" + temp);
		if(temp >1){
			Log.e("testsend", "loss:" + (temp-1));
		}
		lastSeq = seq_num;
		RtpHeader rtpHeader = new RtpHeader();
		rtpHeader.setSeq_no(seq_num);
		rtpHeader.setExtension((short) 1);
		rtpHeader.setMarker((short) last);
		rtpHeader.setSsrc(10);
		rtpHeader.setPayload((short) 96);
		rtpHeader.setTimestamp(ts_current);
		return rtpHeader.TransferByte();
	}

	/**
	 * Builds one FU-A packet: the RTP header, an FU indicator (NRI bits from the NAL header plus
	 * type 28), an FU header (start, end and the original NAL type), then perpacLen bytes of
	 * outData starting at i * H264PacketSize.
	 */
	public byte[] getSendData(byte[] outData,int markert,int start,int end,int i,int perpacLen) {
		int f;
		int type;
		int j = 0;
		byte[] sendData = null;
		
		

		f = outData[4] & 0x80;
		type = outData[4] & 0x1f;
		byte[] rtpheader = getRtpheader(markert);

		// FU-A fragmentation
		byte fu_indicator = 0;
		byte fu_header = 0;
		byte FU_A_type = 28;
		fu_indicator = (byte) (fu_indicator | f << 7);
		fu_indicator = (byte) (fu_indicator | (byte) ((outData[4] & 0x60) >> 5) << 5);
		fu_indicator = (byte) (fu_indicator | FU_A_type);
		// start is 128 (S bit) or 0, and end is 64 (E bit) or 0. The caller never sets both.
		fu_header = (byte) (fu_header | start);
		fu_header = (byte) (fu_header | end);
		// Clears bit 0x20, the FU header's reserved bit, which must be zero.
		fu_header = (byte) (fu_header & 0xDF);
		fu_header = (byte) (fu_header | (byte) type);
		// The first fragment of a key frame also carries spsAndpps, so it is larger than the
		// others.
		if (i == 0 && type == 5) {// I first packet
			sendData = new byte[rtpheader.length + 2 + spsAndpps.length
					+ perpacLen];
		} else {
			sendData = new byte[rtpheader.length + 2 + perpacLen];
		}
		System.arraycopy(rtpheader, 0, sendData, 0, rtpheader.length);
		j = rtpheader.length + j;
		sendData[j] = fu_indicator;
		j++;
		sendData[j] = fu_header;
		j++;

		if (i == 0 && type == 5) {// I first packet
			System.arraycopy(spsAndpps, 0, sendData, j, spsAndpps.length);
			j += spsAndpps.length;
		}
		// The source offset always uses H264PacketSize, so perpacLen here must match it for every
		// fragment except the last.
		System.arraycopy(outData, i * H264PacketSize, sendData, j,
				perpacLen);
		if (type == 5) {
			if(start == 128){
				Log.w("testsend", "I start,seq:" +seq_num);
			}else if(end == 64){
				Log.w("testsend", "I end,seq:" +seq_num);
			}else{
				Log.w("testsend", "I middle,seq:" +seq_num);
			}
		} else {
			if(start == 128){
				Log.w("testsend", "P start,seq:" +seq_num);
			}else if(end == 64){
				Log.w("testsend", "P end,seq:" +seq_num);
			}else{
				Log.w("testsend", "P middle,seq:" +seq_num);
			}
		}
		
		return sendData;
	}
	/**
	 * Get the presentation time of the next frame from the frame index and the frame rate.
	 * @return
	 */
	private long getVideoPresentationTimeUs() {
//      1s:1000000= frameIndex:x =>x = frameIndex * 1000000 / framerate
        long pts = frameIndex * 1000000 / framerate + 132;
        
        // Post-increment: the first frame gets frameIndex 0, so its pts is 132. At 15 fps,
        // frameIndex 3 gives 200000 + 132 = 200132.
        frameIndex++;
        Log.e("AvcEncoder","getVideoPresentationTimeUs:"+pts);
        return pts;
    }
	
	/**
	 * Get supported color format on the specific codec.
	 * 
	 * @param codecInfo
	 * @param mimeType
	 * @return color format, 0 if none is recognized
	 */
	public static int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {
		// Returns the first recognized format in the order the codec lists them.
		try {
			MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
			for (int i = 0; i < capabilities.colorFormats.length; i++) {
				int colorFormat = capabilities.colorFormats[i];

				Log.e("colorFormat", colorFormat+"");
				if (isRecognizedFormat(colorFormat)) {
					Log.e("isRecognizedFormat", colorFormat+"");
					return colorFormat;
				}
			}
		} catch (Exception e) {
			Log.e("selectColorFormat", e.getMessage());
		}
		// With a null codecInfo the call inside the try fails, and so does this log line, so the
		// NullPointerException reaches the caller. createMediaCodec catches it.
		Log.e("selectColorFormat", "Couldn't find a good color format for " + codecInfo.getName() + " / " + mimeType);
		return 0;
	}
	
	/**
	 * Return true if thisis a color format thiscode understands (i.e. we know how to convert it toYUV420).
	 * 
	 * @param colorFormat
	 * @return
	 */
	public static boolean isRecognizedFormat(int colorFormat) {
		// Accepts exactly two formats: planar and semi-planar YUV 4:2:0.
		switch (colorFormat) {
		// these are the formats we know how to handle
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar: // 19
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar: // 21
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Convert yv12 to nv12
	 * YV12 color format（YUV420P）
	 * YYYYYYYY VV UU C=1.5
	 * NV12 color format（YUV420SP）
	 * YYYYYYYY UVUV C=1.5
	 * 
	 * @param yv12bytes source yv12
	 * @param nv12bytes destination nv12
	 * @param width width
	 * @param height height
	 */
	public static void YV12ToNV12(byte[] yv12bytes, byte[] nv12bytes, int width, int height) {
		// Assumes an even width and height and a destination of at least width * height * 3 / 2
		// bytes.
		int nLenY = width * height;
		int nLenU = nLenY / 4;
		System.arraycopy(yv12bytes, 0, nv12bytes, 0, nLenY);
		// YV12 stores the V plane before the U plane. For 4x4, nv12[16] gets U0 from yv12[20], and
		// nv12[17] gets V0 from yv12[16].
		for (int i = 0; i < nLenU; i++) {
			nv12bytes[nLenY + 2 * i + 1] = yv12bytes[nLenY + i];
			nv12bytes[nLenY + 2 * i] = yv12bytes[nLenY + nLenU + i];
		}
	}
	
	/**
	 * Convert yv12 to i420
	 * YV12 color format（YUV420P） YYYYYYYY VV UU C=1.5
	 * I420 color format（YUV420P） YYYYYYYY UU VV C=1.5
	 * 
	 * @param yv12bytes source yv12
	 * @param i420bytes destination i420
	 * @param width width
	 * @param height height
	 */
	public static void YV12ToI420(byte[] yv12bytes, byte[] i420bytes, int width, int height) {
		System.arraycopy(yv12bytes, 0, i420bytes, 0, width * height);
		// Swaps the two chroma planes: the source U plane at Y + Y/4 moves to Y, and the source V
		// plane at Y moves to Y + Y/4.
		System.arraycopy(yv12bytes, width * height + (width * height / 4), i420bytes, width * height, width * height / 4);
		System.arraycopy(yv12bytes, width * height, i420bytes, width * height + (width * height / 4), width * height / 4);
	}
	
	/**
	 * Convert the camera NV21 data to I420.
	 * 
	 * @param nv21 source nv21
	 * @param yuv destination i420
	 * @param width
	 * @param height
	 * @return the destination i420
	 */
	public static byte[] NV21ToI420(byte[] nv21, byte[] yuv, int width, int height) {
		// Each plane buffer wraps a region of yuv, so its puts write straight into the returned
		// array.
		int frameSize = width * height;
		ByteBuffer yPlane = ByteBuffer.wrap(yuv, 0, frameSize);
		ByteBuffer uPlane = ByteBuffer.wrap(yuv, frameSize, frameSize / 4);
		ByteBuffer vPlane = ByteBuffer.wrap(yuv, frameSize + (frameSize / 4), frameSize / 4);
		// fill Y
		yPlane.put(nv21, 0, frameSize);
		// fill UV
		for (int i = frameSize; i < nv21.length; i += 2) {
			// NV21 interleaves V then U. nv21.length must be exactly frameSize * 3 / 2; any longer
			// and the quarter-size plane buffers overflow.
			vPlane.put(nv21[i]);
			uPlane.put(nv21[i + 1]);
		}
		return yuv;
	}
	
	/**
	 * Reorder the camera yuv to the codec yuv.
	 * 
	 * Copies the Y plane, then moves the V U bytes of the color data
	 * @param nv21bytes
	 * @param nv12bytes
	 * @param width
	 * @param height
	 */
	public static void NV21ToNV12(byte[] nv21bytes, byte[] nv12bytes, int width, int height) {
		// A null array returns with nothing written.
		if (nv21bytes == null || nv12bytes == null) {
			return;
		}

		int framesize = width * height;
		System.arraycopy(nv21bytes, 0, nv12bytes, 0, framesize);
		for (int i = 0; i < framesize; i++) {
			nv12bytes[i] = nv21bytes[i];
		}

		// Walks the interleaved chroma two bytes at a time and moves each NV21 V byte to the odd
		// slot that NV12 uses.
		for (int i = 0; i < framesize / 2; i += 2) {
			nv12bytes[i + framesize + 1] = nv21bytes[i + framesize];
		}

		// This is the second half of the pair swap: each U byte moves to the even slot.
		for (int i = 0; i < framesize / 2; i += 2) {
			nv12bytes[i + framesize] = nv21bytes[i + framesize + 1];
		}
	}
	
	/**
	 * UV交换，将nv12格式数据转换为标准的i420格式
	 * @param nv12bytes  原始nv12格式
	 * @param i420bytes  转换后的i420格式
	 * @param width  宽度
	 * @param height  高度
	 */
	public static void NV12ToI420(byte[] nv12bytes, byte[] i420bytes, int width, int height) {
		int nLenY = width * height;
		int nLenU = nLenY / 4;
		System.arraycopy(nv12bytes, 0, i420bytes, 0, width * height);
		// NV12 interleaves U then V: the even byte goes to the U plane, the odd byte to the V plane.
		for (int i = 0; i < nLenU; i++) {
			i420bytes[nLenY + i] = nv12bytes[nLenY + 2 * i];
			i420bytes[nLenY + nLenU + i] = nv12bytes[nLenY + 2 * i + 1];
		}
	}
	
	/**
	 * YUV逆时针旋转90°
	 * @param src   原始YUV格式
	 * @param dst    旋转后的YUV格式
	 * @param mWidth  宽度
	 * @param mHeight  高度
	 */
	public static void YUV420ReverseRotate90(byte[] src, byte[] dst, int mWidth, int mHeight) {
		// Output is mHeight wide and mWidth tall. Assumes semi-planar chroma and even dimensions.
		int wh = mWidth * mHeight;
		int h1 = mHeight >> 1;

		int j;
		int k = 0;

		// Destination row i is source column mWidth-1-i read from top to bottom. For a 3x2 source
		// [a b c; d e f], the result is [c f; b e; a d].
		for (int i = 0; i < mWidth; i++) {
			int nPos = mWidth - 1;
			for (j = 0; j < mHeight; j++) {
				dst[k++] = src[nPos - i];
				nPos += mWidth;
			}
		}

		// Chroma pairs are moved as units, so the U/V order inside each pair is kept.
		for (int i = 0; i < mWidth; i += 2) {
			int nPos = wh + mWidth - 1;
			for (j = 0; j < h1; j++) {
				dst[k++] = src[nPos - i - 1];
				dst[k++] = src[nPos - i];
				nPos += mWidth;
			}
		}
	}
	
	/**
	 * YUV90度旋转
	 * @param src   原始YUV格式
	 * @param dst    旋转后的YUV格式
	 * @param mWidth  宽度
	 * @param mHeight  高度
	 */
	public static void YUV420Rotate90(byte[] src, byte[] dst, int mWidth, int mHeight) {
		// Rotates clockwise. The 3x2 example [a b c; d e f] becomes [d a; e b; f c].
		int wh = mWidth * mHeight;
		int k = 0;

		for (int i = 0; i < mWidth; i++) {
			for (int j = mHeight - 1; j >= 0; j--) {
				dst[k++] = src[mWidth * j + i];
			}
		}

		// Each step copies one interleaved chroma pair, walking source rows from the bottom up.
		for (int i = 0; i < mWidth; i += 2) {
			for (int j = mHeight / 2 - 1; j >= 0; j--) {
				int nPos = mWidth * j + wh + i;
				dst[k] = src[nPos];
				dst[k + 1] = src[nPos + 1];
				k += 2;
			}
		}
	}
	
	/**
	 * YUV180度旋转
	 * @param src   原始YUV格式
	 * @param dst         转换后的YUV180度的格式
	 * @param mWidth
	 * @param mHeight
	 */
	public static void YUV420Rotate180(byte[] src, byte[] dst, int mWidth, int mHeight) {
		// Reverses the Y plane in both directions. Chroma pairs are reversed as units so they keep
		// their order.
		int n = 0;
		int uh = mHeight >> 1;
		int wh = mWidth * mHeight;
		for (int j = mHeight - 1; j >= 0; j--) {
			for (int k = mWidth - 1; k >= 0; k--) {
				dst[n++] = src[j * mWidth + k];
			}
		}

		for (int j = uh - 1; j >= 0; j--) {
			// k stops above 0, and each step reads k-1 and k, so the width must be even.
			for (int k = mWidth - 1; k > 0; k -= 2) {
				dst[n++] = src[wh + j * mWidth + k - 1];
				dst[n++] = src[wh + j * mWidth + k];
			}
		}
	}
	
	/**
	 * YUV270度旋转
	 * @param src    原始YUV格式
	 * @param dst          转换后的YUV270度的格式
	 * @param mWidth
	 * @param mHeight
	 */
	public static void YUV420Rotate270(byte[] src, byte[] dst, int mWidth, int mHeight) {
		// A 270 degree clockwise turn equals 90 degrees counterclockwise, so this gives the same
		// layout as YUV420ReverseRotate90.
		int nWidth = 0, nHeight = 0;
		int i, j;
		int nEvenSize = mWidth * mHeight;
		int uh = mHeight >> 1;
		int k = 0;
		nWidth = mWidth - 1;
		nHeight = mHeight - 1;
		for (i = nWidth; i >= 0; i -= 1) {
			for (j = 0; j <= nHeight; j++) {
				dst[k++] = src[mWidth * j + i];
			}
		}

		// Chroma pairs are read from the right, with (i-1, i) kept in order for each row.
		for (i = nWidth; i > 0; i -= 2) {
			for (j = 0; j < uh; j++) {
				dst[k++] = src[nEvenSize + mWidth * j + i - 1];
				dst[k++] = src[nEvenSize + mWidth * j + i];
			}
		}
	}
	
	/**
	 * Mirror the NV21 data.
	 * 
	 * @param data NV21 data
	 * @param width data width
	 * @param height data height
	 */
	private void NV21Mirror(byte[] data, int width, int height) {
		// Mirrors the buffer in place. It uses XOR swaps, which would zero a byte swapped with
		// itself, so the loops run only while left < right.
		int i, left, right, dual, volume;
		left = 0;
		// mirror Y (左右镜像)
		for (i = 0; i < height; i++) {
			left = i * width;
			right = (i + 1) * width - 1;
			while (left < right) {
				data[left] = (byte) (data[left] ^ data[right]);
				data[right] = (byte) (data[left] ^ data[right]);
				data[left] = (byte) (data[left] ^ data[right]);
				left++;
				right--;
			}
		}
		// mirror V & U
		dual = 1;
		// Each chroma row holds width bytes of V/U pairs. right starts on the last pair's first
		// byte, and dual swaps the second byte too, so V and U stay in order.
		volume = width * height;
		for (i = 0; i < height / 2; i++) {
			left = i * width;
			right = (i + 1) * width - 2;
			while (left < right) {
				data[volume + left] = (byte) (data[volume + left] ^ data[volume + right]);
				data[volume + right] = (byte) (data[volume + left] ^ data[volume + right]);
				data[volume + left] = (byte) (data[volume + left] ^ data[volume + right]);
				data[volume + left + dual] = (byte) (data[volume + left + dual] ^ data[volume + right + dual]);
				data[volume + right + dual] = (byte) (data[volume + left + dual] ^ data[volume + right + dual]);
				data[volume + left + dual] = (byte) (data[volume + left + dual] ^ data[volume + right + dual]);
				left += 2;
				right -= 2;
			}
		}
	}
	
	/**
	 * Mirror the YV12 data. 
	 * 
	 * @param data
	 * @param width
	 * @param height
	 */
	private void YV12Mirror(byte[] data, int width, int height) {
		// Mirrors the buffer in place. YV12 has two separate quarter-size chroma planes, each
		// mirrored in rows of width / 2 bytes.
		int i, left, right, uv_left, uv_right, volume;
		left = 0;
		// mirror Y
		// “左右镜像”的做法，就是反序读取，把一维数据形成数组的数据，颠倒过来
		for (i = 0; i < height; i++) {
			left = i * width;
			right = (i + 1) * width - 1;
			while (left < right) {
				data[left] = (byte) (data[left] ^ data[right]);
				data[right] = (byte) (data[left] ^ data[right]);
				data[left] = (byte) (data[left] ^ data[right]);
				left++;
				right--;
			}
		}
		// mirror U&V
		left = 0;
		// The first chroma plane starts right after the Y plane.
		volume = width * height;
		for (i = 0; i < height / 2; i++) {
			uv_left = i * width / 2;
			uv_right = (i + 1) * width / 2 - 1;
			while (uv_left < uv_right) {
				data[volume + uv_left] = (byte) (data[volume + uv_left] ^ data[volume + uv_right]);
				data[volume + uv_right] = (byte) (data[volume + uv_left] ^ data[volume + uv_right]);
				data[volume + uv_left] = (byte) (data[volume + uv_left] ^ data[volume + uv_right]);
				uv_left++;
				uv_right--;
			}
		}
		left = 0;
		// The second chroma plane starts at five quarters of the Y size. For 640x480, that is
		// 307200 / 4 * 5 = 384000.
		volume = volume / 4 * 5;
		for (i = 0; i < height / 2; i++) {
			uv_left = i * width / 2;
			uv_right = (i + 1) * width / 2 - 1;
			while (uv_left < uv_right) {
				data[volume + uv_left] = (byte) (data[volume + uv_left] ^ data[volume + uv_right]);
				data[volume + uv_right] = (byte) (data[volume + uv_left] ^ data[volume + uv_right]);
				data[volume + uv_left] = (byte) (data[volume + uv_left] ^ data[volume + uv_right]);
				uv_left++;
				uv_right--;
			}
		}
	}

	/**
	 * Returns the first encoder, in MediaCodecList order, whose supported types match mimeType
	 * ignoring case, or null if there is none.
	 */
	public static MediaCodecInfo selectCodec(String mimeType) {

		int numCodecs = MediaCodecList.getCodecCount();
		for (int i = 0; i < numCodecs; i++) {

			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

			if (codecInfo.isEncoder()) {

				String[] types = codecInfo.getSupportedTypes();
				for (int j = 0; j < types.length; j++) {

					if (types[j].equalsIgnoreCase(mimeType))
						return codecInfo;
				}
			}
		}
		return null;
	}

	/**
	 * Prepares an encoded frame for the muxer by rewriting the caller's BufferInfo in place and
	 * wrapping the array without copying it.
	 */
	private ByteBuffer getVideoByteBuffer(byte[] buffer, MediaCodec.BufferInfo info, long presentationTimeUs) {
		info.offset = 0;
		info.size = buffer.length;
		// Byte 4 follows a four-byte start code: type 5 is a key frame, and types 7 and 8 are SPS
		// and PPS.
		if ((buffer[4] & 0x1f) == 5) {
			info.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
		} else if ((buffer[4] & 0x1f) == 7 || (buffer[4] & 0x1f) == 8) {
			info.flags = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
		} else {
			info.flags = 0;
		}
		info.presentationTimeUs = presentationTimeUs;

		return ByteBuffer.wrap(buffer, info.offset, info.size);
	}
	
	/**
	 * Returns 0 when no recognized color format was found.
	 */
	public int getColorFormat(){
		return colorFormat;
	}
	
}
