/*
 * One batch of historical data values with an optional continuation point, which starts empty
 * rather than null.
 */
package com.selvavel.opcua.client.model;

import java.util.Optional;

import lombok.Data;

import com.galbevo.ua.stack.builtintypes.DataValue;

/**
 * The type Historic read result.
 */
@Data
public class HistoricReadResult {
    private Optional<byte[]> continuationPoint = Optional.empty();
    private DataValue[] dataValues;
}
