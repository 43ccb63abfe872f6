// Stand-in implementation of Bamboo's ProcessService: decorates the command, then runs it as a real process.
package standin.host;

import com.atlassian.bamboo.process.ExternalProcessBuilder;
import com.atlassian.bamboo.process.ProcessService;
import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.bamboo.task.plugins.TaskProcessCommandDecorator;
import com.atlassian.utils.process.ExternalProcess;
import java.util.List;
import java.util.Map;

public class SimpleProcessService implements ProcessService {
    private final Map<String, List<TaskProcessCommandDecorator>> decorators;

    // The host's registry: task plug-in key -> command decorators, applied in list order.
    public SimpleProcessService(Map<String, List<TaskProcessCommandDecorator>> decorators) {
        this.decorators = decorators;
    }

    @Override
    public ExternalProcess createExternalProcess(TaskContext taskContext, ExternalProcessBuilder builder) {
        List<String> command = builder.getCommand();
        for (TaskProcessCommandDecorator decorator : decorators.getOrDefault(taskContext.getPluginKey(), List.of())) {
            command = decorator.decorate(taskContext, command);
        }
        builder.command(command);
        return new SimpleExternalProcess(builder, taskContext.getBuildLogger());
    }
}
