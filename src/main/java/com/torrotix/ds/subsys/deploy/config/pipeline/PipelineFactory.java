/*
 * Data-access layer for pipeline definitions and their run history, working through the Hibernate
 * session from DatabaseFactory. Definitions are built top-down: create makes a pipeline, then
 * createStage, createBlock and createProcess each reject a duplicate within the parent, save the
 * new child and append it to the parent's list, where the parent enforces a 30-item cap. Execution
 * records are created per run and read back in time-windowed pages of 100. delete uses bulk HQL to
 * remove every execution row from the deepest level up before removing the definition. The unset
 * methods null out references held by run records.
 */
package com.torrotix.ds.subsys.deploy.config.pipeline;

import com.torrotix.air.i18n.I18nMessage;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.DuplicateNameException;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.DeploymentRequest;
import com.torrotix.ds.subsys.deploy.runtime.pipeline.PipelineEnvironmentReference;
import com.torrotix.ds.subsys.deploy.runtime.pipeline.PipelineExecution;
import com.torrotix.ds.subsys.deploy.runtime.pipeline.PipelineProcessExecution;
import com.torrotix.ds.subsys.deploy.runtime.pipeline.PipelineProcessReference;
import com.torrotix.ds.subsys.deploy.runtime.pipeline.PipelineStateMachine;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import javax.persistence.LockModeType;
import javax.persistence.TypedQuery;

import org.hibernate.query.Query;

/**
 * DAO for pipeline objects.
 * 
 */
public class PipelineFactory extends DatabaseFactory {

    public PipelineFactory(SecurityResourceFactory securityResourceFactory,
            TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    //
    // Pipeline
    //
    public Pipeline create(String name, Application application) {
        // The count is queried first: if the application already has 30 pipelines, 30 > 29 and no
        // new one is allowed.
        if (getPipelineCount(application) > 29) {
            throw new TranslatableException("Applications may not contain more than 30 pipelines");
        }
        application.setLastModified();
        // Name uniqueness within an application is checked through getPipelineForName; the table's
        // unique constraint on application_id and name backs the same rule in the database.
        if (exists(name, application)) {
            throw new DuplicateNameException(
                    new I18nMessage("Pipeline with name %s already exists.", name));
        }

        Pipeline pipeline = new Pipeline(name, application);
        // Saving makes the pipeline persistent in the current session; its UUID was already set by
        // the constructor.
        getSession().save(pipeline);
        return pipeline;
    }

    private int getPipelineCount(Application app) {
        // count returns a Long, which is narrowed with intValue; an application with no pipelines
        // gives zero.
        TypedQuery<Long> q = getSession().createQuery(
                "select count(id) from Pipeline where application = :app", Long.class);
        q.setParameter("app", app);
        return q.getSingleResult().intValue();

    }

    /**
     * Return true if a Pipeline with the input name exists for the input Application.
     *
     * @param name the name
     * @param application the application
     * @return true, if successful
     */
    private boolean exists(String name, Application application) {
        return getPipelineForName(name, application) != null;
    }

    /**
     * Scans the in-memory stage list rather than querying, so stages appended earlier in this
     * session count even before a flush; String.equals makes the match case-sensitive.
     */
    private boolean stageExists(String name, Pipeline pipeline) {
        return pipeline.getStages().stream()
                .anyMatch(s -> s.getName().equals(name));
    }

    private boolean blockExists(String environmentName, PipelineStage stage) {
        return stage.getBlocks().stream()
                .anyMatch(b -> b.getEnvironmentName().equals(environmentName));
    }

    /**
     * Matches on the application process's name, so two processes with the same name count as the
     * same entry within a block.
     */
    private boolean processExists(ApplicationProcess proc, PipelineBlock block) {
        return block.getProcesses().stream()
                .anyMatch(p -> p.getProcessName().equals(proc.getName()));
    }

    /**
     * The duplicate check runs before construction; the stage is then saved and appended, and
     * Pipeline.addStage applies the 30-stage cap.
     */
    public PipelineStage createStage(Pipeline pipeline, String name) {
        if (stageExists(name, pipeline)) {
            throw new DuplicateNameException(
                    new I18nMessage("Stage with name %s already exists.", name));
        }

        PipelineStage stage = new PipelineStage(pipeline, name);
        getSession().save(stage);
        pipeline.addStage(stage);
        return stage;
    }

    /**
     * Blocks are unique per environment name within a stage; after the save,
     * PipelineStage.addBlock applies the 30-block cap.
     */
    public PipelineBlock createBlock(PipelineStage stage, Environment env) {
        if (blockExists(env.getName(), stage)) {
            throw new DuplicateNameException(
                    new I18nMessage("Block for environment %s already exists.", env.getName()));
        }


        PipelineBlock block = new PipelineBlock(stage, env);
        getSession().save(block);
        stage.addBlock(block);
        return block;
    }

    public PipelineProcess createProcess(PipelineBlock block, ApplicationProcess proc) {
        // The message fills three placeholders with the process name, the block's environment name
        // and the owning stage's name.
        if (processExists(proc, block)) {
            throw new DuplicateNameException(
                    new I18nMessage("Process %1 is already defined on block for environment %2 in stage %3",
                            proc.getName(), block.getEnvironmentName(), block.getStage().getName()));
        }


        // After the save, PipelineBlock.addProcess applies the 30-process cap.
        PipelineProcess process = new PipelineProcess(block, proc);
        getSession().save(process);
        block.addProcess(process);
        return process;
    }



    /**
     * Deletes the input Pipeline.
     *
     * @param pipeline the pipeline
     */
    public void delete(Pipeline pipeline) {
        // Execution rows refer to the definition, so bulk deletes remove them first; clearing the
        // stage list then lets orphan removal delete the stages before the pipeline row itself
        // goes.
        deleteExecutionsForPipeline(pipeline);

        pipeline.getStages().clear();
        getSession().delete(pipeline);
    }

    private void deletePipelineExecutionRefs(Pipeline pipeline, String refName) {

        // refName is spliced into the HQL as an entity name, so it must be a mapped entity with a
        // pipeline property that points at PipelineExecution; the callers in this class pass only
        // fixed entity names.
        String queryString =
                " delete from " + refName +
                " where " +
                "   pipeline in (" +
                "     from PipelineExecution" +
                "     where definition = :pipeline" +
                "   )";

        Query<?> query = getSession().createQuery(queryString);
        query.setParameter("pipeline", pipeline);
        query.executeUpdate();
    }

    private void deletePipelineProcessExecutions(Pipeline pipeline) {

        // Process executions are found through joins from the execution to its stages and blocks;
        // they go first because the block executions they point at are deleted next.
        String queryString =
                " delete from PipelineProcessExecution pe" +
                " where " +
                "   pe.block in (select b " +
                "       from" +
                "         PipelineExecution p" +
                "        join p.stages as s" +
                "         join s.blocks as b" +
                "         where p.definition = :pipeline" +
                "     ) ";

        Query<?> query = getSession().createQuery(queryString);
        query.setParameter("pipeline", pipeline);
        query.executeUpdate();
    }

    private void deletePipelineBlockExecutions(Pipeline pipeline) {

        // Block executions are matched by stage, so this step must run after the process
        // executions are gone and before the stage executions are deleted.
        String queryString =
                " delete from PipelineBlockExecution b " +
                " where " +
                "   b.stage in (select s " +
                "       from" +
                "         PipelineExecution p" +
                "        join p.stages as s" +
                "         where p.definition = :pipeline" +
                "     ) ";

        Query<?> query = getSession().createQuery(queryString);
        query.setParameter("pipeline", pipeline);
        query.executeUpdate();
    }

    private void deletePipelineStageExecutions(Pipeline pipeline) {

        // Stage executions go last among the nested levels, while the PipelineExecution rows that
        // the subquery selects from still exist.
        String queryString =
                " delete from PipelineStageExecution s " +
                " where " +
                "   s.pipeline in (select p " +
                "       from" +
                "         PipelineExecution p" +
                "         where p.definition = :pipeline" +
                "     ) ";

        Query<?> query = getSession().createQuery(queryString);
        query.setParameter("pipeline", pipeline);
        query.executeUpdate();
    }

    public void deleteExecutionsForPipeline(Pipeline pipeline) {
        // Order runs from the deepest rows up: process, block and stage executions, then the four
        // reference tables, and finally the PipelineExecution rows, because every subquery selects
        // through the execution rows. Bulk HQL deletes bypass the session and apply no cascades,
        // which is why each level is deleted explicitly.
        deletePipelineProcessExecutions(pipeline);
        deletePipelineBlockExecutions(pipeline);
        deletePipelineStageExecutions(pipeline);


        deletePipelineExecutionRefs(pipeline, "PipelineEnvironmentReference");
        deletePipelineExecutionRefs(pipeline, "PipelineProcessReference");
        deletePipelineExecutionRefs(pipeline, "PipelineSnapshotReference");
        deletePipelineExecutionRefs(pipeline, "PipelineVersionReference");

        Query<?> query = getSession().createQuery(
                "delete from  PipelineExecution" +
                        " where " +
                        "  definition = :pipeline");
        query.setParameter("pipeline", pipeline);
        query.executeUpdate();

    }
    /**
     * Gets the pipeline for the input ID.
     *
     * @param id the id
     * @return the pipeline for id
     */
    public Pipeline getPipelineForId(UUID id) {
        return getEntityForId(Pipeline.class, id, "pipeline");
    }


    public Pipeline getLockedPipelineForId(UUID id) {
        // Same id lookup, but through getEntityForIdWithLock, for callers that need the row
        // locked.
        return getEntityForIdWithLock(Pipeline.class, id, "pipeline");
    }


    // Pipeline Execution

    /**
     * Creates a PipelineExecution
     * 
     * @param pipeline the input Pipeline
     * @param user the user
     * @return the pipeline execution
     */
    public PipelineExecution createPipelineExecution(Pipeline pipeline, SecurityUser user) {
        // nextCounter increments the pipeline's exeCount, so two executions created from the same
        // Pipeline instance receive consecutive values.
        PipelineExecution result = new PipelineExecution(pipeline, user, pipeline.nextCounter());
        getSession().save(result);
        return result;
    }

    public PipelineExecution getPipelineExecution(UUID id) {
        PipelineExecution result = getEntityForId(
                PipelineExecution.class, id, "pipeline execution");
        // Unlike the other lookups here, this one calls the owning application's assertRead before
        // returning the execution.
        result.getApplication().assertRead();
        return result;
    }


    public PipelineProcessExecution getPipelineProcessExecution(UUID procId) {
        return getEntityForId(PipelineProcessExecution.class, procId, "pipeline execution");
    }

    public PipelineProcessExecution getPipelineProcessExecutionForRequest(DeploymentRequest dr) {

        Query<PipelineProcessExecution> query =
                getSession().createQuery(
                        "from  PipelineProcessExecution where  request = :req",
                        PipelineProcessExecution.class);
        query.setParameter("req", dr);
        // uniqueResult returns null when no process execution points at the request and throws if
        // more than one does.
        PipelineProcessExecution result = query.uniqueResult();
        return result;
    }

    public void unsetVersion(Version ver) {

        // Bulk update that clears the version on every matching reference row and leaves the rows
        // themselves in place.
        getSession().createQuery("update PipelineVersionReference" +
                " set componentVersion = null" +
                " where componentVersion = :ver")
                .setParameter("ver", ver)
                .executeUpdate();
    }

    /**
     * Creates a PipelineEnvironmentReference.
     * 
     * @param pe the pipeline execution
     * @param env the environment
     * @return the pipeline environment reference
     */
    public PipelineEnvironmentReference createEnvironmentReference(PipelineExecution pe, Environment env) {
        PipelineEnvironmentReference ref = new PipelineEnvironmentReference(pe, env);
        getSession().save(ref);
        return ref;
    }

    public void unsetEnvironment(Environment env) {
        // Clears the environment on matching reference rows; the references and their executions
        // stay.
        getSession().createQuery("update PipelineEnvironmentReference" +
                " set environment = null" +
                " where environment = :env")
                .setParameter("env", env)
                .executeUpdate();
    }

    public void unsetUser(SecurityUser user) {
        // Clears the user on every execution that user started; the execution history is kept.
        getSession().createQuery("update PipelineExecution" +
                " set user = null" +
                " where user = :user")
                .setParameter("user", user)
                .executeUpdate();
    }

    public void unsetPipelineProcessRequest(DeploymentRequest req) {
        // Detaches the deployment request from any process execution that points at it, without
        // deleting the execution.
        getSession().createQuery("update PipelineProcessExecution" +
                " set request = null" +
                " where request = :req")
                .setParameter("req", req)
                .executeUpdate();
    }

    /**
     * Creates a PipelineProcessReference.
     * 
     * @param pe the pipeline execution
     * @param proc the input ApplicationProcess
     * @return the pipeline process reference
     */
    public PipelineProcessReference createProcessReference(PipelineExecution pe, ApplicationProcess proc) {
        PipelineProcessReference pcr = new PipelineProcessReference(pe, proc);
        getSession().save(pcr);
        return pcr;
    }

    public Pipeline getPipelineForName(String name, Application application) {
        // The plain lookup uses optimistic locking; exists relies on it to test for duplicate
        // names.
        return getPipelineForName(name, application, LockModeType.OPTIMISTIC);
    }

    public Pipeline getLockedPipelineForName(String name, Application application) {
        // Takes a pessimistic write lock on the matching row, if one exists.
        return getPipelineForName(name, application, LockModeType.PESSIMISTIC_WRITE);
    }

    private Pipeline getPipelineForName(String name, Application application, LockModeType mode) {
        Query<Pipeline> query = getSession().createQuery(
                "from Pipeline where name = :pipelineName and application = :application",
                Pipeline.class);
        query.setParameter("pipelineName", name);
        query.setParameter("application", application);
        // Limiting the query to one row keeps uniqueResult from failing when several rows match;
        // it returns null when none matches.
        query.setMaxResults(1);
        query.setLockMode(mode);
        Pipeline result = query.uniqueResult();
        return result;
    }

    public List<Pipeline> getPipelinesByApplication(Application application, int startIndex) {
        Query<Pipeline> query =
                getSession().createQuery(
                        "from Pipeline  where application = :application order by id",
                        Pipeline.class);
        query.setParameter("application", application);
        // Pages hold at most 100 rows ordered by id, so startIndex 200 returns the 201st through
        // 300th pipeline.
        query.setFirstResult(startIndex);
        query.setMaxResults(100);
        List<Pipeline> result = query.list();
        return result;
    }


    /**
     * Returns true if there are running Pipeline Executions for this pipeline
     * 
     * @return true if there are running Pipeline Executions for this pipeline
     */
    public boolean hasRunningExecutions(Pipeline pipeline) {
        // A running execution is one whose endTime is still 0; the query stops at the first such
        // row.
        Query<PipelineExecution> query = getSession().createQuery(
                        "from  PipelineExecution where  definition = :pipeline" +
                        "   and endTime = :endTime ",
                        PipelineExecution.class);
        query.setParameter("pipeline", pipeline);
        query.setParameter("endTime", 0L);
        query.setMaxResults(1);

        PipelineExecution result = query.uniqueResult();
        return result != null;
    }


    public List<PipelineExecution> getPipelineExecutionsForPipeline(Pipeline pipeline, int startIndex,
            Long startTime, Long endTime) {
        // A missing startTime defaults to 24 hours before now.
        if (startTime == null) {
            Calendar now = Calendar.getInstance();
            now.add(Calendar.HOUR_OF_DAY, -24);
            startTime = now.getTimeInMillis();
        }

        // Null is first mapped to 0, so that both null and 0 reach the next branch and mean now.
        if (endTime == null) {
            endTime = 0L;
        }
        if (endTime == 0L) {
            endTime = Calendar.getInstance().getTimeInMillis();
        }


        // Both bounds on startTime are inclusive, and ordering by startTime then id keeps paging
        // stable when start times tie. Example: with both times null at noon, the query returns
        // executions started from noon the previous day up to now, 100 per page, beginning at
        // startIndex.
        Query<PipelineExecution> query =
                getSession().createQuery(
                        "from  PipelineExecution where  definition = :pipeline" +
                        "  and startTime <= :endTime" +
                        "  and startTime >= :startTime" +
                        " order by" +
                        "   startTime," +
                        "  id",
                        PipelineExecution.class);
        query.setParameter("pipeline", pipeline);
        query.setParameter("endTime", endTime);
        query.setParameter("startTime", startTime);
        query.setFirstResult(startIndex);
        query.setMaxResults(100);
        List<PipelineExecution> result = query.list();
        return result;
    }

    public List<PipelineExecution> getPipelineExecutionsByApplication(Application application,
            int startIndex, Long startTime, Long endTime) {
        // Same defaults, window and paging as the per-pipeline query, but filtered by application
        // instead of by definition.
        if (startTime == null) {
            Calendar now = Calendar.getInstance();
            now.add(Calendar.HOUR_OF_DAY, -24);
            startTime = now.getTimeInMillis();
        }

        if (endTime == null) {
            endTime = 0L;
        }
        if (endTime == 0L) {
            endTime = Calendar.getInstance().getTimeInMillis();
        }


        Query<PipelineExecution> query =
                getSession().createQuery(
                        "from  PipelineExecution where  application = :application" +
                        "  and startTime <= :endTime" +
                        "  and startTime >= :startTime" +
                        " order by" +
                        "   startTime," +
                        "  id",
                        PipelineExecution.class);
        query.setParameter("application", application);
        query.setParameter("endTime", endTime);
        query.setParameter("startTime", startTime);
        query.setFirstResult(startIndex);
        query.setMaxResults(100);
        List<PipelineExecution> result = query.list();
        return result;
    }


    public PipelineStateMachine newStateMachine() {
        // Each call returns a new PipelineStateMachine; nothing is cached.
        return new PipelineStateMachine();
    }
}
