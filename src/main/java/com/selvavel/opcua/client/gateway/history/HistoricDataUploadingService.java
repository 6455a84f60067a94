package com.selvavel.opcua.client.gateway.history;

import c8y.ua.command.HistoricDataUploadOperation;

import com.selvavel.opcua.client.gateway.platform.repository.BinariesRepository;
import com.selvavel.opcua.common.binary.encoding.BinaryEncodingService;
import com.selvavel.opcua.common.binary.encoding.model.ChunkCreationResult;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.galbevo.ua.stack.builtintypes.DataValue;
import com.galbevo.ua.stack.encoding.EncodingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * <h1>Service to upload Opcua Historic Data</h1>
 */
@Component
public class HistoricDataUploadingService {

    @Autowired
    private BinaryEncodingService binaryEncodingService;
    @Autowired
    private BinariesRepository binariesRepository;

    /**
     * Creates list of chunks from the provided DataValues and uploads these chunks as binary objects to inventory.
     *
     * @param dataValues data values to be uploaded.
     * @param operation operation from which this request originates.
     * @param last true if this was the last batch of data values (result of single operation may consists of multiple upload calls).
     * @param batch a number of batch (result of single operation may clusted into multiple batches and for each of them this method may be called)
     * @return list of {@link ManagedObjectRepresentation} that were creted during this process.
     * @throws IOException
     * @throws EncodingException
     */
    public List<ManagedObjectRepresentation> uploadHistoryData(DataValue[] dataValues, HistoricDataUploadOperation operation, boolean last, int batch) throws IOException, EncodingException {
        //calculating chunkSize and compression parameter
        Integer chunkSize = null;
        boolean compress = false;
        if(!Objects.isNull(operation.getChunkSize())){
            chunkSize = operation.getChunkSize()*1000000;
        }
        if(!Objects.isNull(operation.getCompress())){
            compress = operation.getCompress();
        }

        //create chunks
        ChunkCreationResult result = binaryEncodingService.createChunks(dataValues, chunkSize, compress);

        int currentIndex = 0;
        List<ManagedObjectRepresentation> createdMOs = new ArrayList<>(result.getChunks());
        //upload chunks
        while(result.hasNext()) {

            byte[] chunk = result.next();
            String operationId = operation.getOperationId().getValue();

            ManagedObjectRepresentation wrapper = new ManagedObjectRepresentation();
            wrapper.setType("c8y_ua_HistoricData");
            wrapper.setName(String.format("Historic data from operation [%s], batch [%d], chunk [%d]", operationId, batch, currentIndex + 1));
            wrapper.set(operation.getDeviceId(), "c8y_OpcuaServerId");
            wrapper.set(result.getChunkSize()/1000_000, "inputChunkSize");
            wrapper.set(compress, "deflated");
            wrapper.set(batch, "batch");
            wrapper.set(currentIndex + 1, "chunk");
            wrapper.set(last, "last");
            wrapper.set(operation.getNodeId(), "nodeId");
            wrapper.set(operationId, "operationId");
            wrapper.set(operation.getDateFrom(), "dateFrom");
            wrapper.set(operation.getDateTo(), "dateTo");
            wrapper.set(operation.getRanges(), "ranges");
                                                            //operationId + batch + current_chunk should uniquely identify binary
            ManagedObjectRepresentation createdMO = binariesRepository.uploadFile(wrapper, chunk);
            createdMOs.add(createdMO);
            currentIndex++;

        }
        return createdMOs;
    }
}
