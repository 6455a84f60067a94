/*
 * Wraps the platform alarm API and keeps a persistent map from "sourceId:type" keys to platform
 * alarm IDs, so alarms can later be acknowledged or cleared by key without querying. The
 * synchronous create paths store the returned ID, acknowledge updates or creates by key, and the
 * clear methods mark alarms CLEARED and drop their key. Queued alarms are flushed through a
 * FlushExecutor built over a single-element queue operation, with createElement as the per-element
 * create hook. The remaining AlarmApi methods pass straight through to the injected alarmApi, and
 * executor metrics are reported to queue monitoring.
 */
package com.selvavel.opcua.client.gateway.platform.repository;

import com.selvavel.model.event.SelvavelAlarmStatuses;
import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.gateway.monitoring.QueueMonitoringService;
import com.selvavel.opcua.client.gateway.platform.repository.strategy.FlushExecutor;
import com.selvavel.opcua.client.gateway.platform.repository.util.SingleElementQueueOperation;
import com.selvavel.rest.representation.alarm.AlarmRepresentation;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.SDKException;
import com.selvavel.sdk.client.alarm.AlarmApi;
import com.selvavel.sdk.client.alarm.AlarmCollection;
import com.selvavel.sdk.client.alarm.AlarmFilter;
import com.selvavel.sdk.client.buffering.Future;

import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import net.openhft.chronicle.map.ChronicleMap;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Repository;

@Repository
@Slf4j
@RequiredArgsConstructor
public class AlarmRepository extends BaseQueuedRepository<AlarmRepresentation, AlarmRepresentation> implements AlarmApi,
    QueuedRepository<AlarmRepresentation> {

  /**
   * Final, so it is set by the Lombok-generated constructor; every platform call in this class
   * goes through it.
   */
  private final AlarmApi alarmApi;

  /**
   * Field-injected after construction rather than through the constructor; it is read here for
   * thread and queue metrics and handed out by getExecutor.
   */
  @Autowired
  @Qualifier("alarmsTaskExecutor")
  @Setter
  private ThreadPoolTaskExecutor executor;

  /**
   * Maps "<source id>:<type>" to the platform alarm ID as a long, for example source 42 and type T
   * give key "42:T". Only one ID is kept per pair, so a later create for the same pair overwrites
   * the earlier ID.
   */
  @Autowired
  @Qualifier("alarmStatusStore")
  @Setter
  private ChronicleMap<CharSequence, Long> alarmStatusStore;

  @Autowired
  private final QueueMonitoringService queueMonitoringService;

  /**
   * This initializer runs before the generated constructor assigns alarmApi and before field
   * injection. The FlushExecutor and queue operation must therefore not use this repository's
   * collaborators while they are being built.
   */
  private final FlushExecutor<AlarmRepresentation, AlarmRepresentation> singleElementFlushExecutor =
      new FlushExecutor<>(
          new SingleElementQueueOperation<>(this), this);

  @Override
  public String getName() {
    return "Alarm Repository";
  }

  /**
   * A null time makes buildAlarm stamp the alarm with the current time.
   */
  public AlarmRepresentation create(GId source, String type, String severity, String text) {
    return create(source, type, severity, text, null);
  }

  /**
   * Sends synchronously and records the new ID under the key. On SDKException it logs and returns
   * an empty AlarmRepresentation instead of throwing, so callers see failure as an alarm without
   * an ID.
   */
  public AlarmRepresentation create(GId source, String type, String severity, String text,
      DateTime time) {
    AlarmRepresentation alarm = buildAlarm(source, type, severity, text, time);

    try {
      AlarmRepresentation createdAlarm = this.alarmApi.create(alarm);
      // Same key format as generateMapKeyFromAlarm, so clear("42:T") later finds an alarm created
      // for source 42 and type T.
      alarmStatusStore.put(source.getValue() + ":" + type, createdAlarm.getId().getLong());
      if (log.isDebugEnabled()) {
        log.debug("Created alarm: " + createdAlarm);
      }
      return createdAlarm;
    } catch (SDKException sdkException) {
      log.error("Could not create alarm, inventory create failed with status {} for alarm {}.",
          sdkException.getHttpStatus(), alarm.getId());
    }
    return new AlarmRepresentation();
  }

  public com.selvavel.sdk.client.buffering.Future createAsync(GId source, String type,
      String severity,
      String text) {
    return this.createAsync(source, type, severity, text, null);
  }


  /**
   * Does not record anything in alarmStatusStore, so clear(String) and acknowledge find no stored
   * ID for alarms created only this way.
   */
  public com.selvavel.sdk.client.buffering.Future createAsync(GId source, String type,
      String severity,
      String text, DateTime time) {
    AlarmRepresentation alarm = buildAlarm(source, type, severity, text, time);
    if (log.isDebugEnabled()) {
      log.debug("Created alarm async: " + alarm);
    }
    return this.alarmApi.createAsync(alarm);
  }

  public AlarmRepresentation buildAlarm(GId source, String type, String severity, String text,
      DateTime time) {
    return buildAlarm(source, type, severity, null, text, time);
  }

  public AlarmRepresentation buildAlarm(GId source, String type, String severity, String status,
      String text, DateTime time) {
    ManagedObjectRepresentation sourceMO = new ManagedObjectRepresentation();
    sourceMO.setId(source);

    AlarmRepresentation alarm = new AlarmRepresentation();
    alarm.setType(type);
    alarm.setSource(sourceMO);
    alarm.setText(text);
    alarm.setSeverity(severity);
    alarm.setStatus(status);
    // The timestamp is taken when the alarm is built, not when it is sent, which matters for
    // createAsync.
    alarm.setDateTime(time == null ? DateTime.now() : time);
    return alarm;
  }

  /**
   * Overwrites any ID already set on updateAlarm with the stored one for the key. When that ID is
   * null, the alarm is created instead of updated. Either way, the returned ID is stored back
   * under the key, so the next call updates the same alarm. SDK exceptions are not caught here.
   */
  public AlarmRepresentation acknowledge(String alarmKey, AlarmRepresentation updateAlarm) {
    AlarmRepresentation updatedAlarm = null;
    updateAlarm.setId(GId.asGId(alarmStatusStore.get(alarmKey)));

    if (updateAlarm.getId() != null) {
      updatedAlarm = this.alarmApi.update(updateAlarm);
    } else {
      updatedAlarm = this.alarmApi.create(updateAlarm);
    }

    if (updatedAlarm != null) {
      alarmStatusStore.put(alarmKey, updatedAlarm.getId().getLong());
      if (log.isDebugEnabled()) {
        log.debug("Updated alarm: " + updatedAlarm);
      }
    }
    return updatedAlarm;
  }

  /**
   * Marks each matching alarm CLEARED with one update per alarm. An SDKException from any update
   * is not caught, so it propagates and ends the iteration.
   */
  public void clearAlarmsByFilter(AlarmFilter alarmFilter) {
    AlarmCollection alarms = this.alarmApi.getAlarmsByFilter(alarmFilter);

    // Fetches pages of up to 10000 alarms and walks all of them.
    alarms.get(10000).allPages().forEach(alarm -> {
      alarm.setStatus(SelvavelAlarmStatuses.CLEARED.name());
      AlarmRepresentation clearedAlarm = this.alarmApi.update(alarm);

      // The key is removed only when the response carries a source, since the key is derived from
      // it.
      if (clearedAlarm.getSource() != null) {
        alarmStatusStore.remove(generateMapKeyFromAlarm(clearedAlarm));
        if (log.isDebugEnabled()) {
          log.debug("Cleared alarms by filter" + alarmFilter);
        }
      }
    });
  }

  /**
   * Works only for keys with a stored ID. If the update fails, the key stays in the store so a
   * later clear can retry. Both a missing key and a failure return an empty AlarmRepresentation.
   */
  public AlarmRepresentation clear(String alarmKey) {
    Long alarmId = alarmStatusStore.get(alarmKey);
    if (alarmId != null) {
      AlarmRepresentation alarm = new AlarmRepresentation();
      alarm.setId(GId.asGId(alarmId));
      alarm.setStatus(SelvavelAlarmStatuses.CLEARED.name());

      try {
        AlarmRepresentation clearedAlarm = this.alarmApi.update(alarm);
        // Removal happens only after the update has succeeded.
        alarmStatusStore.remove(alarmKey);
        if (log.isDebugEnabled()) {
          log.debug("Cleared alarm: " + clearedAlarm);
        }
        return clearedAlarm;
      } catch (SDKException sdkException) {
        log.error("Could not clear alarm {}, inventory update failed.", alarmId);
      }
    }
    return new AlarmRepresentation();
  }

  /**
   * No key is supplied here, so it is rebuilt from the source and type of the alarm the platform
   * returns.
   */
  public AlarmRepresentation clear(GId alarmId) {
    AlarmRepresentation alarm = new AlarmRepresentation();
    alarm.setId(alarmId);
    alarm.setStatus(SelvavelAlarmStatuses.CLEARED.name());

    try {
      AlarmRepresentation clearedAlarm = this.alarmApi.update(alarm);
      if (clearedAlarm.getSource() != null) {
        alarmStatusStore.remove(generateMapKeyFromAlarm(clearedAlarm));
        if (log.isDebugEnabled()) {
          log.debug("Cleared alarm: " + clearedAlarm);
        }
      }

      return clearedAlarm;
    } catch (SDKException sdkException) {
      log.error("Could not clear alarm {}, inventory update failed.", alarmId);
      return new AlarmRepresentation();
    }
  }

  /**
   * Unlike create, the key comes from the source and type of the alarm the platform returns.
   * Failures are logged and swallowed, so flushing continues with the next element.
   */
  @Override
  public void createElement(AlarmRepresentation alarm) {
    try {
      AlarmRepresentation createdAlarm = this.alarmApi.create(alarm);
      alarmStatusStore.put(generateMapKeyFromAlarm(createdAlarm), createdAlarm.getId().getLong());
      if (log.isDebugEnabled()) {
        log.debug("Created alarm: " + createdAlarm);
      }
    } catch (SDKException sdkException) {
      log.error("Could not create alarm, inventory create failed with status {} for alarm {}.",
          sdkException.getHttpStatus(), alarm.getId());
    }
  }

  @Override
  protected FlushExecutor<AlarmRepresentation, AlarmRepresentation> getFlushStrategy() {
    // One executor instance is shared by every flush of this repository.
    return this.singleElementFlushExecutor;
  }

  @Override
  public int getActiveThreads() {
    return this.executor.getActiveCount();
  }

  @Override
  public int getQueuedThreads() {
    // Counts tasks waiting in the executor's queue, not threads.
    return this.executor.getThreadPoolExecutor().getQueue().size();
  }

  @Override
  public GId getElementSource(AlarmRepresentation element) {
    // Returns null when the alarm has no source.
    return element.getSource() != null ? element.getSource().getId() : null;
  }

  @Override
  public ThreadPoolTaskExecutor getExecutor() {
    return this.executor;
  }

  @Override
  public void reportExecutor() {
    // Reports the same queue size that getQueuedThreads returns, under the name AlarmRepository.
    queueMonitoringService.report("AlarmRepository",
        this.executor.getThreadPoolExecutor().getQueue().size());
  }

  /**
   * Requires a non-null source with a non-null ID; source 42 and type T give "42:T".
   */
  private String generateMapKeyFromAlarm(AlarmRepresentation alarm) {
    return alarm.getSource().getId().getValue() + ":" + alarm.getType();
  }

  @Override
  public AlarmRepresentation getAlarm(final GId ref) throws SDKException {
    return alarmApi.getAlarm(ref);
  }

  /**
   * Plain pass-through: unlike create(GId, ...) and createElement, it records nothing in
   * alarmStatusStore.
   */
  @Override
  public AlarmRepresentation create(final AlarmRepresentation alarm) throws SDKException {
    return alarmApi.create(alarm);
  }

  @Override
  public Future createAsync(final AlarmRepresentation alarm) throws SDKException {
    return alarmApi.createAsync(alarm);
  }

  @Override
  public AlarmRepresentation update(final AlarmRepresentation alarm) throws SDKException {
    return alarmApi.update(alarm);
  }

  @Override
  public AlarmCollection getAlarms() throws SDKException {
    return alarmApi.getAlarms();
  }

  @Override
  public AlarmCollection getAlarmsByFilter(final AlarmFilter filter) throws SDKException {
    return alarmApi.getAlarmsByFilter(filter);
  }

  @Override
  public void deleteAlarmsByFilter(final AlarmFilter filter)
      throws IllegalArgumentException, SDKException {
    alarmApi.deleteAlarmsByFilter(filter);
  }

  @Override
  @Deprecated
  public AlarmRepresentation updateAlarm(final AlarmRepresentation alarm) throws SDKException {
    return alarmApi.updateAlarm(alarm);
  }
}
