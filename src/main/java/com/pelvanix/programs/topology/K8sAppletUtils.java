/*
 * Builds lookup and flow-search queries for Kubernetes pods and services. Lookups run through a
 * QueryRunner backed by SearchUtils, scoped by the model key's customer id and the session's init
 * time. getK8sPod and getPortsForService return keys from such queries, while getFlowsQuery only
 * assembles text. That text is two one-way clauses joined by or, each pairing a source and a
 * destination that can be a pod, a service, an internet placeholder or an unknown IP. Pod
 * endpoints need a session read to learn the pod's first service and its IP.
 */
package com.pelvanix.programs.topology;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.EntityKeyName;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.kubernetes.KubernetesPod;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.core.utils.KubernetesUtils;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.IpAddress;
import com.pelvanix.programlibrary.QueryRunner;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.metrics.MetricStore;
import com.pelvanix.storage.session.IReadSession;

import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class K8sAppletUtils {
  // TODO : Create common fragments
  public static final String srcPodClause = "(srck8sinfo.k8sservice.modelkey = '%s' and srcIp = %s) ";
  public static final String srcServiceClause = "srck8sinfo.k8sservice.modelkey = '%s' ";
  /**
   * Pod clauses take the pod's service key and its IP; the IP slot is left unquoted, unlike the
   * service key.
   */
  public static final String dstPodClause = "(dstk8sinfo.k8sservice.modelkey = '%s' and dstIp = %s) ";
  public static final String dstServiceClause = "dstk8sinfo.k8sservice.modelkey = '%s' ";
  private final Logger logger = LoggerFactory.getLogger(getClass());
  private final DataModel dataModel;
  private final Schema schema;
  private final IReadSession session;
  private final MetricStore metricStore;
  private final ESClient esClient;
  private final SearchUtils searchUtils;
  private final QueryRunner queryRunner = new QueryRunner();
  /**
   * Pod lookup used by getK8sPod, filled with the IP text and then the service key.
   */
  private final String getPodByIpAndServiceMK = "Kubernetes Pod where Ip Address = '%s' and Kubernetes Services.modelkey = '%s'";


  public K8sAppletUtils(DataModel dataModel,
                        Schema schema, IReadSession session, MetricStore metricStore, ESClient esClient) {
    this.dataModel = dataModel;
    this.schema = schema;
    this.session = session;
    this.metricStore = metricStore;
    this.esClient = esClient;
    this.searchUtils = new SearchUtils(this.dataModel, this.schema, this.session.getConfigStore(),
        this.metricStore, this.esClient, true);
  }

  public ModelKey getK8sPod(IpAddress ip, String k8sServiceMk) throws Exception {

    // A null IP or an empty service key returns null rather than throwing, and so does a key that
    // is not a Kubernetes service.
    if (ip == null || NullOrEmpty.isTrue(k8sServiceMk)) {
      logger.info("Empty inputs {} {}", ip, k8sServiceMk);
      return null;
    }

    ModelKey serviceMk = ModelKey.create(k8sServiceMk);
    if (!KubernetesUtils.isKubernetesService(serviceMk)) {
      logger.info("Not a K8s Service {}", k8sServiceMk);
      return null;
    }

    String formattedQuery = String.format(this.getPodByIpAndServiceMK, ip.getIpAddress(), k8sServiceMk);
    logger.info("Executing query {}", formattedQuery);

    Set<ModelKey> podMks = queryRunner.runQuery(formattedQuery, searchUtils, serviceMk.getCustomerId(), session.getSessionInitTime());
    if (NullOrEmpty.isFalse(podMks)) {
      // If several pods match, whichever key the set's iterator yields first is returned.
      ModelKey pod = podMks.iterator().next();
      logger.info("Pod for ip {} service {} is {}", ip.getIpAddress(), serviceMk, pod);
      return pod;
    }
    return null;
  }

  public EntityKeyName getEntityKeyWithName(ModelKey modelKey) throws Exception {
    if (modelKey != null) {
      // Reads only the _name property; a null key returns null without touching the session.
      String name = (String)session.retrieve(modelKey, BaseCoreEntity.PropertyName._name.name()).get();
      return new EntityKeyName(modelKey.getKey(), name);
    }
    return null;
  }
  public Set<ModelKey> getPortsForService(ModelKey serviceMk) throws Exception {
    // A key that is not a service gets an empty set without any query being run.
    if (KubernetesUtils.isKubernetesService(serviceMk)) {
      String formattedQuery = String.format("list(logicalPort) of Kubernetes Pod where services.modelKey = '%s'",
              serviceMk);
      logger.info("Executing query {}", formattedQuery);
      return queryRunner.runQuery(formattedQuery, searchUtils, serviceMk.getCustomerId(), session.getSessionInitTime());
    } else {
      return Collections.emptySet();
    }
  }

  public String getFlowsQuery(ModelKey src, ModelKey dest) throws Exception {
    // For a pod P and a service S the result reads: flows where (P as source and S as destination)
    // or (S as source and P as destination) in last 24 hours. Each half ends with a space so the
    // joined words stay apart.
    String flowsQuery = "flows where " +
            getUniDirectionFlowsQuery(src, dest) +
            "or " +
            getUniDirectionFlowsQuery(dest, src) +
            "in last 24 hours";

    return flowsQuery;
  }

  /**
   * TODO: use K8SModelTraversalUtils to build the query
   */
  private String getUniDirectionFlowsQuery(ModelKey src, ModelKey dest) throws Exception {
    String flowsQuery = "(";

    if (KubernetesUtils.isKubernetesPod(src)) {
      flowsQuery += getPodClause(srcPodClause, src);
    } else if (KubernetesUtils.isKubernetesService(src)) {
      flowsQuery += String.format(srcServiceClause, src.getKey());
    } else if (ModelUtils.isUnknownIp(src) && src.getObjectId() == 0) {
      flowsQuery += "typeTag='tag_internet_traffic' ";
    } else if (ModelUtils.isUnknownIp(src)) {
      // Otherwise the object id is turned back into IP text for the match.
      flowsQuery += String.format("srcIP = '%s' ", IpAddressUtils.longToIp(src.getObjectId()));
    } else {
      // invalid source
      throw new IllegalArgumentException("Not a valid source " + src);
    }

    // Source and destination clauses are joined with and inside the same parentheses.
    flowsQuery += "and ";

    if (KubernetesUtils.isKubernetesPod(dest)) {
      flowsQuery += getPodClause(dstPodClause, dest);
    } else if (KubernetesUtils.isKubernetesService(dest)) {
      flowsQuery += String.format(dstServiceClause, dest.getKey());
    } else if (ModelUtils.isUnknownIp(dest) && dest.getObjectId() == 0) {
      flowsQuery += "typeTag='tag_internet_traffic' ";
    } else if (ModelUtils.isUnknownIp(dest)) {
      flowsQuery += String.format("dstIP = '%s' ", IpAddressUtils.longToIp(dest.getObjectId()));
    } else {
      // invalid destination
      throw new IllegalArgumentException("Not a valid dest " + dest);
    }

    flowsQuery += ") ";
    return flowsQuery;
  }


  private String getPodClause(String queryTemplate, ModelKey podMk) throws Exception {
    KubernetesPod pod = (KubernetesPod) session.get(podMk, BaseCoreEntity.PropertyName._canonical.name()).get();
    // Needs the pod, at least one service reference and an IP; the first service reference
    // supplies the service key.
    if (pod != null && NullOrEmpty.isFalse(pod.getServices())  && pod.getIpAddress() != null ) {
      return String.format(queryTemplate, ((Reference) pod.getServices().iterator().next()).getModelKey(),
              pod.getIpAddress().getIpAddress());
    } else {
      // A missing piece fails the whole flow query rather than dropping just this clause.
      throw new RuntimeException("Could not generate query clause for pod " + podMk);
    }
  }
}
