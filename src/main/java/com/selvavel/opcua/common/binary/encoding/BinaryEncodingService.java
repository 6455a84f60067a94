/*
 * Contract for turning OPC UA DataValue arrays into byte chunks and rebuilding them, with optional
 * compression.
 */
package com.selvavel.opcua.common.binary.encoding;

import com.selvavel.opcua.common.binary.encoding.model.ChunkCreationResult;
import com.galbevo.ua.stack.builtintypes.DataValue;
import com.galbevo.ua.stack.encoding.DecodingException;
import com.galbevo.ua.stack.encoding.EncodingException;

import java.io.IOException;
import java.util.zip.DataFormatException;

public interface BinaryEncodingService {
    /**
     * A null chunkSize lets the implementation pick its own default.
     */
    ChunkCreationResult createChunks(DataValue[] values, Integer chunkSize, boolean compress) throws IOException, EncodingException;

    /**
     * The chunks must be in their original order, and inflate must match the compress flag used
     * when they were created.
     */
    DataValue[] decode(byte[][] data, boolean inflate) throws IOException, DataFormatException, DecodingException;
}
