package unnamed;

import com.valreVel.media.AACEncoder;
import com.valreVel.media.ALACDecoder;
import com.valreVel.media.M4AMuxer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Takes one RecordingRequest at a time from server.decodeQueue and writes it to a hidden temp .m4a
 * file. The temp file is renamed to the target only on success.
 */
final class RecordingWorker implements Runnable {
    private RaopServer server = null;

    RecordingWorker(RaopServer s) {
        server = s;
    }

    @Override
    public final void run() {
        boolean bLoop = false;
        byte[] encodeBuf = null;
        byte[] decodeBuf = null;
        byte[] aacBuf = null;
        CircularBuffer circularPcmBuffer = null;
        Thread worker = Thread.currentThread();
        // With ALAC, packets pass straight into the file. With AAC, each packet is decoded to PCM
        // and re-encoded.
        int codec = M4AMuxer.CODEC_ALAC;
        while (!worker.isInterrupted()) {
            // check leftovers
            if (circularPcmBuffer != null && circularPcmBuffer.available() > 0) {
                Log.warn("RAOPServer", "ERROR circularPcmBuffer not empty");
                circularPcmBuffer.clear();
            }
            RecordingRequest req = null;
            M4AMuxer muxer = null;
            File targetFile = null;
            File tmpFile = null;
            try {
                // take() blocks. An interrupt lands in the outer catch, which restores the flag
                // and ends the loop.
                req = server.decodeQueue.take();

                String name = (String) req.metadata.get("minm");
                String artist = (String) req.metadata.get("asar");
                String album = (String) req.metadata.get("asal");
                String genre = (String) req.metadata.get("asgn");
                // A missing name falls back to the current time, as "Recording " plus yyyy-MM-dd
                // HH:mm.
                if (AudioHandler.isEmpty(name)) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    name = "Recording " + sdf.format(new Date());
                }
                String filename = "";
                if (!AudioHandler.isEmpty(artist)) {
                    // clean up
                    filename = RaopServer.stripIllegalChars(artist);
                    // The separator is added only if the artist survives stripping, so there is no
                    // leading " - ".
                    if (!AudioHandler.isEmpty(filename)) {
                        filename += " - ";
                    }
                }
                filename += RaopServer.stripIllegalChars(name);
                filename += ".m4a";

                // Add prefix to demo runs
                if (!server.started) filename = "10s demo - " + filename;

                File defaultDirectory = new File(System.getProperty("user.home") + File.separator + "Music");
                File recordingsDirectory = new File(defaultDirectory, "Recorder");
                if (!recordingsDirectory.exists()) recordingsDirectory.mkdirs();
                targetFile = new File(recordingsDirectory, filename);
                // The temp file sits in the same directory as the target, so the final step is a
                // rename within one directory.
                tmpFile = new File(recordingsDirectory, "." + filename + ".tmp");
                if (tmpFile.exists()) tmpFile.delete();
                // An existing recording is never overwritten. Event 3 is reported before anything
                // is opened.
                if (targetFile.exists()) {
                    server.forwardEvent(3);
                    continue;
                }

                // wait until audio past the start time has arrived
                while (server.lastTimestamp <= req.startRtpTime) {
                    synchronized (server.bufferLock) {
                        server.bufferLock.wait();
                    }
                }

                int positionSeqNo = -1;
                synchronized (server.bufferLock) {
                    int lastFinished = -1;
                    long prevDiff = -1;
                    // Scans backwards from the newest sequence number through all 65536 slots.
                    int nextToCheck = server.lastSeq != -1 ? server.lastSeq : 0;
                    for (int i = 0; i <= 65535; i++, nextToCheck--) {
                        int index = nextToCheck;
                        // Wraps below zero, e.g. -1 becomes 65535.
                        if (index < 0) index += 65536;
                        AudioPacket p = server.packetsBySeq[index];
                        if (p == null) {
                            // prevDiff holds forwardSync's result for the previously checked,
                            // newer packet. A gap after one within 110250 ends the scan on that
                            // packet.
                            if (prevDiff != -1 && prevDiff < (11025 * 10)) {
                                // check if RTP time is very close to next index and assume that was the next packet
                                positionSeqNo = lastFinished;
                                break;
                            }
                            continue;
                        }
                        synchronized (p) {
                            if (p.rtpTime == req.startRtpTime) {
                                // Confirms the slot for p.seqNo still holds a packet with the
                                // start time.
                                if (server.packetsBySeq[p.seqNo] != null &&
                                        server.packetsBySeq[p.seqNo].rtpTime == req.startRtpTime) {
                                    positionSeqNo = p.seqNo;
                                    break;
                                }
                            }
                            // use forwardSync to find a previous seqno that will match startRtpTime
                            if (p.rtpTime < req.startRtpTime) {
                                // Once past the start, the newer packet is accepted only if it lay
                                // within one frameSize.
                                if (prevDiff != -1 && prevDiff < server.frameSize) {
                                    // check if RTP time is very close to this index and assume it is good
                                    positionSeqNo = lastFinished;
                                }
                                // Older packets cannot be the start, so the scan stops either way.
                                break;
                            }
                            prevDiff = server.forwardSync(p.rtpTime, req.startRtpTime);
                            lastFinished = p.seqNo;
                        }
                    }
                }
                // No matching slot means event 4 and the next request.
                if (positionSeqNo == -1) {
                    Log.error("RAOPServer", "Could not find seqNo for startRtpTime=" + req.startRtpTime + " mLastRtpTime=" + server.lastTimestamp);
                    server.forwardEvent(4);
                    continue;
                }

                server.forwardEvent(2);

                int numSamples = 0;
                int numOutputFrames = 0;
                int decoderDelay = 0;
                byte[] codecConf;
                int framesPerPacket;
                int padSamples = 0;
                int sbrFactor = 0;
                boolean finished = false;
                if (codec == M4AMuxer.CODEC_ALAC) {
                    codecConf = server.alacConfig;
                    framesPerPacket = server.frameSize;
                } else if (codec == M4AMuxer.CODEC_AAC) {
                    codecConf = server.getCodecConfig().getConf();
                    framesPerPacket = server.getCodecConfig().getFrameLength();
                    // With SBR and signaling 0, sbrFactor 1 halves the rate, frame duration, delay
                    // and padding, e.g. 44100 becomes 22050.
                    if (server.getSbrInfo().isSbrActive() && server.getSbrInfo().getSbrSignaling() == 0) {
                        sbrFactor = 1;
                    }
                    AACEncoder aacEncoder = server.getAacEncoder();
                    int encodedBufferSize = aacEncoder.nativeGetOutputBufferSize();
                    // init encoder buffer
                    if (encodeBuf == null || encodeBuf.length != encodedBufferSize) encodeBuf = new byte[encodedBufferSize];
                    // init decoder buffer
                    int inSamplesSize = server.frameSize * server.sampleDescription.getBytesPerFrame();
                    // Holds one decoded packet, e.g. 352 frames × 4 bytes = 1408.
                    if (decodeBuf == null || decodeBuf.length != inSamplesSize) decodeBuf = new byte[inSamplesSize];
                    // init aac buffer
                    int aacInputSize = framesPerPacket * server.sampleDescription.getBytesPerFrame();
                    if (aacBuf == null || aacBuf.length != aacInputSize) aacBuf = new byte[aacInputSize];
                    // init circular buffer 
                    int bufferSize = inSamplesSize + aacInputSize;
                    if (circularPcmBuffer == null || circularPcmBuffer.capacity() != bufferSize) {
                        circularPcmBuffer = new CircularBuffer(bufferSize);
                    }
                } else {
                    throw new IllegalStateException("unknown codec: " + Integer.toHexString(codec));
                }
                int sampleRate = server.sampleDescription.getSampleRate() >> sbrFactor;
                muxer = new M4AMuxer();
                if (!muxer.nativeOpen(tmpFile.getPath(), codec, sampleRate)) {
                    Log.warn("RAOPServer", "muxer open failed: " + tmpFile.getPath());
                    continue;
                }

                muxer.nativeSetDecoderSpecificInfo(codecConf);
                // The fixed duration of every written sample, in frames, halved under SBR.
                muxer.nativeSetFixedFrameDuration(framesPerPacket >> sbrFactor);
                if (codec == M4AMuxer.CODEC_AAC) muxer.nativeSetPrimingMode(1);

                // A partial temp file is closed and deleted before moving on.
                if (!muxer.nativeBeginWrite()) {
                    Log.warn("RAOPServer", "beginWrite error");
                    muxer.nativeClose(true);
                    tmpFile.delete();
                    continue;
                }

                long recentRtpTime = -1;
                bLoop = false;
                // Stops on interrupt, on an aborted request, or on reaching actualEndRtpTime.
                while (!worker.isInterrupted() && !req.finished && !finished) {
                    synchronized (server.bufferLock) {
                        // bLoop means the last pass wrote nothing, so it waits for new data before
                        // retrying.
                        if (bLoop) {
                            bLoop = false;
                            try {
                                server.bufferLock.wait();
                            } catch (InterruptedException e) {
                                // check to see if this is near end and take a good best guess
                                worker.interrupt();
                                // Within 60 frames of the expected end (e.g. 60 × 352 = 21120),
                                // the newest timestamp becomes the end. Otherwise the exception
                                // goes to the outer catch.
                                long diff = req.endRtpTime - server.lastTimestamp;
                                if (diff < 0) diff = -diff;
                                if (diff < (server.frameSize * 60)) {
                                    req.actualEndRtpTime = server.lastTimestamp;
                                } else {
                                    throw e;
                                }
                            }
                        }
                        AudioPacket p = server.packetsBySeq[positionSeqNo];
                        if (p == null) {
                            synchronized (server.pendingSeqs) {
                                // A missing packet still listed as pending aborts the request with
                                // status 5. finished=true makes the temp file get deleted.
                                if (server.pendingSeqs.contains(positionSeqNo)) {
                                    server.pendingSeqs.remove(Integer.valueOf(positionSeqNo));
                                    // Sequence numbers wrap from 65535 to 0.
                                    positionSeqNo = positionSeqNo == 65535 ? 0 : positionSeqNo + 1;
                                    req.status = 5;
                                    req.finished = true;
                                    continue;
                                }
                            }
                            synchronized (server.resendRequests) {
                                server.resendRequests.containsKey(Integer.valueOf(positionSeqNo));
                            }
                            bLoop = true;
                            continue;
                        }
                        synchronized (p) {
                            if (p.rtpTime < req.startRtpTime) { // packet too old, drop it
                                server.packetsBySeq[positionSeqNo] = null;
                                bLoop = true;
                                continue;
                            }
                            // Applies only while the end is announced but not yet fixed, e.g. 20 ×
                            // 352 = 7040 ticks before endRtpTime.
                            if (req.actualEndRtpTime == 0 && req.endRtpTime != 0 && p.rtpTime > (req.endRtpTime - (server.frameSize * 20))) {
                                // wait while within 20 frames of the expected end
                                bLoop = true;
                                continue;
                            }
                            // The packet at actualEndRtpTime or later is not written.
                            if (req.actualEndRtpTime != 0 && p.rtpTime >= req.actualEndRtpTime) {
                                if (p.rtpTime > req.actualEndRtpTime) {
                                    long d = p.rtpTime - req.actualEndRtpTime; // should not happen
                                    if (d > server.frameSize) {
                                        Log.warn("RAOPServer", "ERROR EOT after actualEndRtpTime, rtpTime=" + p.rtpTime + ", delta=" + d);
                                    }
                                }
                                finished = true;
                                continue;
                            }
                            server.handlePacket(p);
                            if (codec == M4AMuxer.CODEC_ALAC) {
                                // ALAC packets are copied as-is, each lasting framesPerPacket
                                // frames.
                                muxer.nativeWriteSamples(p.data, p.length, framesPerPacket);
                            } else if (codec == M4AMuxer.CODEC_AAC) {
                                // decode
                                ALACDecoder decoder = server.getAlacDecoder();
                                int ret = decoder.nativeDecode(p.data, p.length, decodeBuf);
                                if (ret <= 0) {
                                    Log.warn("RAOPServer", "ALAC decode error: " + ret);
                                } else {
                                    // encode 
                                    int encoded = 0;
                                    // A block is drained before this packet's PCM is appended.
                                    // Only full blocks are encoded here, and the remainder waits
                                    // for the final drain.
                                    if (circularPcmBuffer.available() >= aacBuf.length) {
                                        int srcLen = circularPcmBuffer.read(aacBuf, 0, aacBuf.length);
                                        AACEncoder aacEncoder = server.getAacEncoder();
                                        encoded = aacEncoder.nativeEncode(aacBuf, srcLen, encodeBuf);
                                        if (encoded < 0) {
                                            Log.warn("RAOPServer", "AAC encode error: " + encoded);
                                        } else {
                                            // Counts PCM bytes, not frames. They are converted
                                            // when padding is computed.
                                            numSamples += srcLen;
                                            if (encoded == 0) {
                                                Log.warn("RAOPServer", "AAC size 0 should not happen here");
                                            } else {
                                                // save
                                                muxer.nativeWriteSamples(encodeBuf, encoded, framesPerPacket);
                                                numOutputFrames++;
                                            }

                                        }
                                    }
                                    // process decodeBuf
                                    int n = ret * server.sampleDescription.getBytesPerFrame();
                                    // On overflow this packet's PCM is dropped, not partly
                                    // written.
                                    if (circularPcmBuffer.available() + n > circularPcmBuffer.capacity()) {
                                        Log.warn("RAOPServer", "ERROR circularPcmBuffer too small");
                                    } else {
                                        circularPcmBuffer.write(decodeBuf, 0, n);
                                    }
                                }
                            }
                            recentRtpTime = p.rtpTime;
                            p.written = true;
                            // clear rtptime. if decoder wants to run again it will check and see it was already decoded.
                            p.rtpTime = -1;
                        }
                        // Freeing the slot keeps the written packet from being seen again.
                        server.packetsBySeq[positionSeqNo] = null;
                        // increment positionSeqNo
                        positionSeqNo = positionSeqNo == 65535 ? 0 : positionSeqNo + 1;
                        // Waits on the next pass unless something newer than the last written
                        // packet has arrived.
                        bLoop = server.lastTimestamp <= recentRtpTime;
                    } // synchronized (server.bufferLock)
                } // while

                // a finished request only reports its status
                if (req.finished) {
                    server.forwardEvent(req.status);
                } else {
                    // encode remaining pcm buffer
                    if (codec == M4AMuxer.CODEC_AAC) {
                        // Drains the rest in blocks, the last possibly short. Then it flushes with
                        // empty input until the encoder returns zero or less.
                        while (true) {
                            int bytesRead = 0;
                            int available = circularPcmBuffer.available();
                            if (available > 0) {
                                bytesRead = circularPcmBuffer.read(aacBuf, 0, Math.min(aacBuf.length, available));
                                AACEncoder aacEncoder = server.getAacEncoder();
                                int encoded = aacEncoder.nativeEncode(aacBuf, bytesRead, encodeBuf);
                                if (encoded < 0) {
                                    Log.warn("RAOPServer", "AAC encode error: " + encoded);
                                    // The bytes were already read, so the loop moves on without
                                    // retrying them.
                                    continue;
                                }
                                numSamples += bytesRead;
                                if (encoded == 0) {
                                    // Zero output is unexpected only for a full block. A short
                                    // final block may stay inside the encoder.
                                    if (bytesRead == aacBuf.length) Log.error("RAOPServer", "AAC size 0 should not happen here");
                                    continue;
                                }
                                // save
                                muxer.nativeWriteSamples(encodeBuf, encoded, framesPerPacket);
                                numOutputFrames++;
                            } else {
                                // flush
                                while (true) {
                                    AACEncoder aacEncoder = server.getAacEncoder();
                                    int encoded = aacEncoder.nativeEncode(new byte[0], 0, encodeBuf);
                                    if (encoded <= 0) break;
                                    // save
                                    muxer.nativeWriteSamples(encodeBuf, encoded, framesPerPacket);
                                    numOutputFrames++;
                                }
                                break;
                            }
                        }
                        decoderDelay = server.getCodecConfig().getEncoderDelay();
                        // Padding is output frames minus input frames minus delay, e.g. 10×1024 −
                        // 8000 − 2112 = 128.
                        padSamples = (numOutputFrames * framesPerPacket) - (numSamples / server.sampleDescription.getBytesPerFrame()) - decoderDelay;
                        padSamples = padSamples >> sbrFactor;
                        decoderDelay = decoderDelay >> sbrFactor;
                        muxer.nativeSetPriming(decoderDelay, padSamples);
                    }

                    // add tags
                    if (!AudioHandler.isEmpty(name)) muxer.setStringTag(M4AMuxer.TAG_NAME, name);
                    if (!AudioHandler.isEmpty(artist)) muxer.setStringTag(M4AMuxer.TAG_ARTIST, artist);
                    if (!AudioHandler.isEmpty(album)) muxer.setStringTag(M4AMuxer.TAG_ALBUM, album);
                    if (!AudioHandler.isEmpty(genre)) {
                        // only use the genre name if we can't find its ID
                        GenreLookup genreLookup = GenreLookup.lookup(genre);
                        if (genreLookup != null) {
                            // The stored genre id is the lookup id plus one.
                            muxer.nativeSetGenreTag(genreLookup.id + 1);
                        } else {
                            muxer.setStringTag(M4AMuxer.TAG_GENRE, genre);
                        }
                    }

                    // capture cover art
                    if (req.artwork != null) {
                        byte[] bytes = req.artwork;
                        int type = -1;
                        // Four bytes are required even though the GIF and JPEG checks read three.
                        // Unrecognised artwork is skipped.
                        if (bytes.length >= 4) {
                            if (bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F') {
                                type = 12; // GIF
                            } else if (bytes[0] == (byte)0xFF && bytes[1] == (byte)0xD8 && bytes[2] == (byte)0xFF) {
                                type = 13; // JPEG
                            } else if (bytes[0] == (byte)0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
                                type = 14; // PNG
                            }
                        }
                        if (type != -1) muxer.setTag(M4AMuxer.TAG_COVER, type, bytes);
                    }
                }

            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    // Catching the exception cleared the flag. Setting it again ends the outer
                    // loop.
                    worker.interrupt();
                } else {
                    Log.error("RAOPServer", "encode error", e);
                }
                // Marks the request failed so its temp file is deleted below.
                if (req != null) req.finished = true;
            }

            if (req != null) {
                try {
                    if (muxer != null) {
                        // Closed with byPassError true in every case.
                        muxer.nativeClose(true);
                    }
                } catch (Exception e) {
                    Log.error("RAOPServer", "muxer error", e);
                    req.finished = true;
                }
                // clean up if bad
                if (tmpFile != null) {
                    // A finished request has been aborted or failed, so its PCM and temp file are
                    // discarded. Otherwise the temp file is renamed to the target.
                    if (req.finished) {
                        if (circularPcmBuffer != null) circularPcmBuffer.clear();
                        tmpFile.delete();
                    } else {
                        if (tmpFile.renameTo(targetFile)) {
                            targetFile.getPath();
                            if (server.listener != null) server.listener.onSaved();
                        } else {
                            Log.warn("RAOPServer", "failed to rename temp file");
                        }
                    }
                }
            }

            if (codec == M4AMuxer.CODEC_AAC) {
                AACEncoder aacEncoder = server.getAacEncoder();
                // The encoder is reset after every request so no state carries into the next file.
                aacEncoder.nativeReset();
            }
        }
    }
}
