package com.selvavel.opcua.common.binary.encoding.model;

import java.io.IOException;

import lombok.Getter;

/**
 * The chunks of one encoded payload, handed out one after the other.
 */
@Getter
public abstract class ChunkCreationResult {

    private final Integer chunkSize;
    private final int chunks;

    protected ChunkCreationResult(Integer chunkSize, int chunks) {
        this.chunkSize = chunkSize;
        this.chunks = chunks;
    }

    public abstract boolean hasNext();

    public abstract byte[] next() throws IOException;
}
