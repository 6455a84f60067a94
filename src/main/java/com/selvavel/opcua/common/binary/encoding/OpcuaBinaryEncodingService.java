/*
 * Encodes a DataValue array with the OPC UA binary encoder into a single byte array. That array is
 * then cut into fixed-size chunks, and each chunk is optionally deflated on its own. Chunks are
 * produced lazily by the returned iterator-style result, so compression happens as each one is
 * requested. decode reverses this: it inflates each chunk separately when asked to, joins them in
 * order, and decodes the joined bytes as one DataValue array.
 */
package com.selvavel.opcua.common.binary.encoding;

import com.selvavel.opcua.common.binary.encoding.model.ChunkCreationResult;
import com.galbevo.ua.stack.builtintypes.DataValue;
import com.galbevo.ua.stack.encoding.DecodingException;
import com.galbevo.ua.stack.encoding.EncoderContext;
import com.galbevo.ua.stack.encoding.EncodingException;
import com.galbevo.ua.stack.encoding.binary.BinaryDecoder;
import com.galbevo.ua.stack.encoding.binary.BinaryEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.springframework.stereotype.Component;

@Component
public class OpcuaBinaryEncodingService implements BinaryEncodingService {

    /**
     * Upper bound both for a requested chunk size and for a single chunk after decompression.
     */
    private static final Integer MAX_CHUNK_SIZE = 100000000;
    private static final Integer DEFAULT_CHUNK_SIZE = 10000000;

    /*
        All values are encoded into one binary payload, because the entire payload must be decoded all at once (as opposed to decoding each chunk individually).
        Therefore, the encoded byte array is simply split into consecutive chunks following encoding.
     */
    @Override
    public ChunkCreationResult createChunks(DataValue[] values, Integer chunkSize, boolean deflate) throws IOException, EncodingException {
        if (Objects.isNull(chunkSize)) {
            chunkSize = DEFAULT_CHUNK_SIZE;
        }
        // Zero or negative sizes would make the chunk count meaningless, so they are rejected here
        // before any encoding happens.
        if (chunkSize <= 0 || chunkSize > MAX_CHUNK_SIZE) {
            throw new IllegalArgumentException("Invalid chunk size: " + chunkSize);
        }

        final EncoderContext encoderContext = EncoderContext.getDefaultInstance();
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            final BinaryEncoder encoder = new BinaryEncoder(out);
            encoder.setEncoderContext(encoderContext);
            // The field name must match the one used in decode's getDataValueArray.
            encoder.putDataValueArray("value", values);
            encoder.getOutput().flush();

            byte[] result = out.toByteArray();

            // This rounds up so a partial tail gets its own chunk. For example, 25 bytes with
            // chunkSize 10 gives 3 chunks of 10, 10 and 5 bytes. An empty payload gives 0 chunks.
            final int length = (int) Math.ceil((double) result.length / chunkSize);

            // A copy of the parameter that the anonymous class can capture, since chunkSize itself
            // is reassigned above.
            final Integer finalChunkSize = chunkSize;
            return new ChunkCreationResult(finalChunkSize, length) {
                int current = 0;

                @Override
                public boolean hasNext() {
                    return current < length;
                }

                @Override
                public byte[] next() throws IOException {
                    // Every chunk except the last is exactly finalChunkSize bytes long.
                    if (current < length - 1) {
                        byte[] chunk = new byte[finalChunkSize];
                        System.arraycopy(result, current * finalChunkSize, chunk, 0, finalChunkSize);
                        current++;
                        return deflate ? compress(chunk) : chunk;
                    } else if (current == length - 1) {
                        // The last chunk takes the remainder. For 25 bytes and size 10, this is 25
                        // - 2 * 10 = 5.
                        int lastChunkSize = result.length - (length - 1) * finalChunkSize;
                        byte[] chunk = new byte[lastChunkSize];
                        System.arraycopy(result, (length - 1) * finalChunkSize, chunk, 0, lastChunkSize);
                        current++;
                        return deflate ? compress(chunk) : chunk;
                    } else {
                        // Calling next after all chunks are handed out fails here instead of
                        // reading past the array.
                        throw new NoSuchElementException();
                    }
                }
            };
        }
    }

    @Override
    public DataValue[] decode(byte[][] chunks, boolean inflate) throws IOException, DataFormatException, DecodingException {
        int size = 0;
        byte[][] finalChunks;
        // Each chunk was compressed independently in createChunks, so each one is inflated on its
        // own before joining.
        if (inflate) {
            finalChunks = new byte[chunks.length][];
            for (int i = 0; i < chunks.length; i++) {
                finalChunks[i] = decompress(chunks[i]);
                size += finalChunks[i].length;
            }
        } else {
            for (byte[] chunk : chunks) {
                size += chunk.length;
            }
            finalChunks = chunks;
        }
        // The byte pieces are concatenated in array order because the payload can only be decoded
        // as a whole.
        byte[] completedChunk = new byte[size];
        int currentDestPos = 0;
        for (int i = 0; i < finalChunks.length; i++) {
            System.arraycopy(finalChunks[i], 0, completedChunk, currentDestPos, finalChunks[i].length);
            currentDestPos += finalChunks[i].length;
        }
        final EncoderContext encoderContext = EncoderContext.getDefaultInstance();
        final BinaryDecoder decoder = new BinaryDecoder(completedChunk);
        decoder.setEncoderContext(encoderContext);
        return decoder.getDataValueArray("value");
    }

    /**
     * Deflates one chunk completely into memory. end() in finally frees the native zlib resources
     * even if writing fails.
     */
    private byte[] compress(byte[] data) throws IOException {
        final Deflater deflater = new Deflater();
        deflater.setInput(data);
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length)) {
            deflater.finish();
            final byte[] buffer = new byte[1024];
            // finish() was called before this loop, so it runs until the whole compressed stream,
            // trailer included, has been drained.
            while (!deflater.finished()) {
                int count = deflater.deflate(buffer);
                outputStream.write(buffer, 0, count);
            }
            return outputStream.toByteArray();
        } finally {
            deflater.end();
        }
    }

    /**
     * Inflates one chunk completely into memory. end() in finally frees the native resources on
     * every path.
     */
    private byte[] decompress(byte[] data) throws IOException, DataFormatException {
        final Inflater inflater = new Inflater();
        inflater.setInput(data);
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length)) {
            byte[] buffer = new byte[1024];
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // If no progress is made while more input or a dictionary is needed, the chunk is
                // cut short or unusable. Without this check the loop would spin forever.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("Incomplete compressed chunk");
                }
                // A chunk from createChunks inflates to at most its chunk size, which is no more
                // than MAX_CHUNK_SIZE. Output above that is therefore rejected, and the long
                // addition avoids int overflow in the comparison.
                if ((long) outputStream.size() + count > MAX_CHUNK_SIZE) {
                    throw new DataFormatException("Decompressed chunk exceeds maximum chunk size: " + MAX_CHUNK_SIZE);
                }
                outputStream.write(buffer, 0, count);
            }
            return outputStream.toByteArray();
        } finally {
            inflater.end();
        }
    }
}
