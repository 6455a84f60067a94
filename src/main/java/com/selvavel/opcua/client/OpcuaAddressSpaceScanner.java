/*
 * Walks an OPC UA address space by repeatedly stepping a scanner bean taken from the Spring
 * context until it reports no more work. Quick scans use the light scanner, full scans use the
 * full scanner, and reverse scans use the reverse full scanner. Each scan method resets the
 * scanner, seeds it with a start node, then drives it while a background heartbeat logs progress.
 * All three scan methods are synchronized because they share the one result list that scanNext
 * receives. After a full scan, each reference in that list gets the display and browse names of
 * its resolved target.
 */
package com.selvavel.opcua.client;

import c8y.ua.Node;

import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.model.ReferenceInfo;
import com.selvavel.opcua.client.model.ScanData;
import com.galbevo.ua.client.UaClient;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import com.galbevo.ua.stack.common.NamespaceTable;
import com.galbevo.ua.stack.core.Identifiers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Class responsible for scanning OPC node tree
 */
@Component
@Scope("prototype")
class OpcuaAddressSpaceScanner {
    private static final Logger log = LoggerFactory.getLogger(OpcuaAddressSpaceScanner.class);

    private static final long HEART_BEAT_RATE_MILS = 3000L;

    @Autowired
    private ApplicationContext context;

    /**
     * Shared by every scan call on this instance; it is handed to scanNext, read by the heartbeat
     * for its final count, and returned as is.
     */
    private List<Node> result = new LinkedList<>();

    /**
     * Starts from the server's RootFolder node, so the whole tree below the root is covered.
     */
    synchronized List<Node> scan(UaClient client, boolean quick) throws OpcuaClientException {
        try {
            NamespaceTable nsTable = client.getNamespaceTable();
            BaseAddressSpaceScanner scanner = createScanner(quick);
            // reset must come before init so state left from an earlier use of the scanner bean
            // does not mix into this scan.
            scanner.reset();
            scanner.init(new ScanData(Node.builder().nodeId(Identifiers.RootFolder.toString()).build(), null));
            scanWithHeartBeat(scanner, () -> scanner.scanNext(nsTable, client, result));
            // Quick scans skip the label pass, so their references keep whatever target labels the
            // scanner set.
            if (!quick) {
                setReferencesTargetLabel(scanner);
            }
            return result;
        } catch (Exception e) {
            throw new OpcuaClientException("Unable to perform scanning address space, quick: " + quick, e);
        }
    }

    /**
     * Scans the address space below the given node only; the node's known absolute paths and
     * ancestors are carried to the nodes found.
     */
    synchronized List<Node> scan(UaClient client, Node startNode, boolean quick) throws OpcuaClientException {
        try {
            NamespaceTable nsTable = client.getNamespaceTable();
            BaseAddressSpaceScanner scanner = createScanner(quick);
            scanner.reset();
            scanner.init(new ScanData(startNode, null));
            scanWithHeartBeat(scanner, () -> scanner.scanNext(nsTable, client, result));
            if (!quick) {
                setReferencesTargetLabel(scanner);
            }
            return result;
        } catch (Exception e) {
            throw new OpcuaClientException("Unable to perform scanning address space from node: " + startNode.getNodeId() + ", quick: " + quick, e);
        }
    }

    /**
     * Follows inverse hierarchical references from the node up to the root folder. The node comes
     * first in the result, followed by its ancestors.
     */
    synchronized List<Node> scanReverse(UaClient client, Node node) throws OpcuaClientException {
        try {
            NamespaceTable nsTable = client.getNamespaceTable();
            // Always uses the reverse full scanner, whatever the quick flag elsewhere, and runs no
            // label pass afterwards.
            BaseAddressSpaceScanner scanner = context.getBean(OpcuaAddressSpaceReverseFullScanner.class);
            scanner.reset();
            scanner.init(new ScanData(node, null));
            scanWithHeartBeat(scanner, () -> scanner.scanNext(nsTable, client, result));
            return result;
        } catch (Exception e) {
            throw new OpcuaClientException("Unable to perform reverse scanning address space from node: " + node.getNodeId(), e);
        }
    }

    private BaseAddressSpaceScanner createScanner(boolean quick) {
        if (quick) {
            return context.getBean(OpcuaAddressSpaceLightScanner.class);
        }
        return context.getBean(OpcuaAddressSpaceFullScanner.class);
    }

    /**
     * Calls the step callable until hasMore turns false and counts only the steps that return
     * true. For example, ten steps of which seven return true leave nodesScanned at 7.
     */
    private void scanWithHeartBeat(BaseAddressSpaceScanner scanner,
                                   Callable<Boolean> callable) throws Exception {

        AtomicBoolean done = new AtomicBoolean(false);
        AtomicInteger nodesScanned = new AtomicInteger(0);
        ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
        singleExecutor.submit(() -> heartbeat(scanner, nodesScanned, done));
        try {
            while (scanner.hasMore()) {
                boolean traversed = callable.call();
                if (traversed) {
                    nodesScanned.incrementAndGet();
                }
            }
        } finally {
            // Set in finally so the heartbeat loop also ends when a step throws; otherwise the
            // heartbeat thread would keep logging.
            done.set(true);
            stopHeartBeat(singleExecutor);
        }
    }

    private void stopHeartBeat(ExecutorService executorService) {
        try {
            executorService.shutdown();
            // Waits at most 5 seconds, which is longer than one 3-second heartbeat sleep, so the
            // last summary line normally gets logged before returning.
            executorService.awaitTermination(5000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            log.warn("Error during termination attempt of scanning heartbeat job", e);
            // Restores the interrupt flag that awaitTermination cleared, so callers further up can
            // still see it.
            Thread.currentThread().interrupt();
        }
    }

    private void heartbeat(BaseAddressSpaceScanner scanner, AtomicInteger nodesScanned, AtomicBoolean done) {
        log.info("Start heartbeat for scanning process");
        long startTime = System.currentTimeMillis();
        while (!done.get()) {
            try {
                Thread.sleep(HEART_BEAT_RATE_MILS);
            } catch (InterruptedException e) {
                log.warn("Heartbeat of scanning address space interrupted", e);
                Thread.currentThread().interrupt();
            }
            // Gives the average rate since start in nodes per second; for example, 6000 nodes
            // after 3000 ms gives 6000 * 1000 / 3000 = 2000 nodes/second.
            long speed = nodesScanned.get() * 1000 / (System.currentTimeMillis() - startTime);
            log.info("{} nodes scanned, average speed: {} nodes/second", nodesScanned.get(), speed);
        }
        // The node total here is the size of the result list, not the step counter used in the
        // per-interval lines.
        log.info("Scanning done, time elapsed: {} seconds, {} nodes scanned, {} node(s) and their children have been skipped",
                (System.currentTimeMillis() - startTime) / 1000, result.size(), scanner.skippedNodes.get());
    }

    private void setReferencesTargetLabel(BaseAddressSpaceScanner scanner) {
        for (Node node : result) {
            if (!CollectionUtils.isEmpty(node.getReferences())) {
                for (ReferenceInfo reference : node.getReferences()) {
                    // Looks up the target in the scanner's resolvedNodes by target id; when no
                    // target is found, the reference's labels stay unchanged.
                    Node target = scanner.resolvedNodes.get(reference.getTargetId());
                    if (Objects.nonNull(target)) {
                        reference.setTargetLabel(target.getDisplayName());
                        reference.setTargetBrowseName(target.getBrowseName());
                    }
                }
            }
        }
    }
}
