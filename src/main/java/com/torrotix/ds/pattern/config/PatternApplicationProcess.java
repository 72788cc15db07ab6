/*
 * Represents an application process tied to a pattern blueprint, whose activity graph is generated
 * on demand instead of being authored by hand. When the inherited graph has no root and a
 * blueprint is set, getActivityGraph asks the blueprint's integration provider for the blueprint
 * document. If a document comes back, it builds a fixed three-step chain: a deployment activity,
 * then a stack execution activity, then a finish activity. It installs that chain as the root and
 * flags the process as changed so the new graph can be persisted.
 */
package com.torrotix.ds.pattern.config;

import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProviderFactory;
import com.torrotix.ds.domain.integration.pattern.model.ULBlueprint;
import com.torrotix.ds.domain.integration.pattern.model.ULandscaperFactory;
import com.torrotix.ds.pattern.activity.PatternDeploymentActivity;
import com.torrotix.ds.pattern.activity.PatternStackExecutionActivity;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.FinishActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivityEdge;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivityOffset;

import java.io.IOException;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class PatternApplicationProcess extends ApplicationProcess {

    private static final long serialVersionUID = 2810789048905549191L;
    
    /**
     * Null when the process was built with the id and name constructor and setBlueprint has not
     * been called yet; without it getActivityGraph never generates anything.
     */
    private ULBlueprint blueprint;
    
    private static final Logger log = Logger.getLogger(PatternApplicationProcess.class);
    
    public static final String METADATA_TYPE = "patternApplicationProcess";
    
    protected PatternApplicationProcess(Application application, String name, ULBlueprint blueprint) {
        super(application, name);
        this.blueprint = blueprint;
    }
    
    /**
     * Leaves the blueprint null; the XML helper uses this and then sets the blueprint afterwards
     * if its element is present.
     */
    protected PatternApplicationProcess(UUID id, String name) {
        super(id, name);
    }
    
    public ULBlueprint getBlueprint() {
        return blueprint;
    }
    
    public void setBlueprint(ULBlueprint blueprint) {
        this.blueprint = blueprint;
    }
    
    @Override
    public ActivityGraph getActivityGraph() {
        ActivityGraph activityGraph = super.getActivityGraph();
        
        // Generation runs only while the stored graph has no root, so a graph built once, or one
        // already loaded, is never replaced.
        if (activityGraph.getRootActivity() == null && getBlueprint() != null) {
            try {
                PatternIntegrationProvider provider = getPatternIntegrationProviderFactory().getIntegrationProviderForId(getBlueprint().getIntegrationProviderId());
                ULandscaperFactory factory = new ULandscaperFactory(provider);
                // The fetched document is only checked for null here; if it is null, the graph
                // keeps its null root and the next call tries again.
                JSONObject doc = factory.getBlueprintDocument(blueprint.getId(), blueprint.getVersion(), blueprint.getLocation());
                if (doc != null) {
                    GraphActivity rootActivity = new GraphActivity();
                    
                    PatternDeploymentActivity patternDeploymentActivity = new PatternDeploymentActivity("Provision Blueprint " + blueprint.getName());
                    rootActivity.addChild(patternDeploymentActivity);
                    // This is the only edge with a null source and the ALWAYS type, leading into
                    // the deployment activity; the two later edges use SUCCESS and link each step
                    // to the one before it.
                    rootActivity.addEdge(new GraphActivityEdge(rootActivity, 
                            null, 
                            patternDeploymentActivity.getId(), GraphActivityEdge.EdgeType.ALWAYS, null));        
                    // The second numeric value rises by 150 per step (150, 300, 450) across the
                    // three activities, and the other values stay zero.
                    rootActivity.addOffset(new GraphActivityOffset(rootActivity, 
                            patternDeploymentActivity.getId(), 
                            Double.valueOf(0.0), Double.valueOf(150.0), Double.valueOf(0.0), Double.valueOf(0.0)));
                    
                    PatternStackExecutionActivity patternResourceActivity = new PatternStackExecutionActivity("Execute Stack Resources for " + blueprint.getName());
                    rootActivity.addChild(patternResourceActivity);
                    rootActivity.addEdge(new GraphActivityEdge(rootActivity, 
                            patternDeploymentActivity.getId(), 
                            patternResourceActivity.getId(), GraphActivityEdge.EdgeType.SUCCESS, null));        
                    rootActivity.addOffset(new GraphActivityOffset(rootActivity, 
                            patternResourceActivity.getId(), 
                            Double.valueOf(0.0), Double.valueOf(300.0), Double.valueOf(0.0), Double.valueOf(0.0)));
                    
                    // The finish activity is named with a random UUID string, so each generated
                    // graph gets a distinct finish name.
                    FinishActivity finishActivity = new FinishActivity(UUID.randomUUID().toString());
                    rootActivity.addChild(finishActivity);
                    rootActivity.addEdge(new GraphActivityEdge(rootActivity, 
                            patternResourceActivity.getId(), 
                            finishActivity.getId(), GraphActivityEdge.EdgeType.SUCCESS, null));        
                    rootActivity.addOffset(new GraphActivityOffset(rootActivity, 
                            finishActivity.getId(), 
                            Double.valueOf(0.0), Double.valueOf(450.0), Double.valueOf(0.0), Double.valueOf(0.0)));
                    
                    activityGraph.setRootActivity(rootActivity);
                    // Marks the process dirty because the graph was changed in memory rather than
                    // loaded, so the generated root can be saved.
                    getPersistenceData().setDirty(true);
                }
            }
            catch (ClassCastException | JSONException | IOException e) {
                log.error(e.getMessage(), e);
            }
        }
        
        return activityGraph;
    }
    
    @Override
    public String getMetadataType() {
        return METADATA_TYPE;
    }
    
    /**
     * Looked up on every call instead of being stored in a field.
     */
    private PatternIntegrationProviderFactory getPatternIntegrationProviderFactory() {
        return FactoryLookup.getPatternIntegrationProviderFactory();
    }

}
