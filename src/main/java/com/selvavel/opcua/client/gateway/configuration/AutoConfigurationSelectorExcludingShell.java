/*
 * Extends Spring Boot's auto-configuration import selector so that Spring Shell's
 * auto-configurations are dropped unless ssh.shell.enable is true. It takes the exclusions the
 * base class computes and adds six shell-related classes to them.
 */
package com.selvavel.opcua.client.gateway.configuration;

import java.util.Arrays;
import java.util.Set;

import org.springframework.boot.autoconfigure.AutoConfigurationImportSelector;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.shell.SpringShellAutoConfiguration;
import org.springframework.shell.jcommander.JCommanderParameterResolverAutoConfiguration;
import org.springframework.shell.jline.JLineShellAutoConfiguration;
import org.springframework.shell.legacy.LegacyAdapterAutoConfiguration;
import org.springframework.shell.standard.StandardAPIAutoConfiguration;
import org.springframework.shell.standard.commands.StandardCommandsAutoConfiguration;

@Configuration
public class AutoConfigurationSelectorExcludingShell extends AutoConfigurationImportSelector {

    @Override
    protected Set<String> getExclusions(AnnotationMetadata metadata, AnnotationAttributes attributes) {
        // An absent property yields null, so a missing value is treated like false and the shell
        // stays excluded.
        Boolean shellEnabled = getEnvironment().getProperty("ssh.shell.enable", Boolean.class);

        final Set<String> exclusions = super.getExclusions(metadata, attributes);

        // Comparing through Boolean.TRUE.equals avoids unboxing a null, which would throw a
        // NullPointerException.
        if (! Boolean.TRUE.equals(shellEnabled)) {
            exclusions.addAll(Arrays.asList(
                    JLineShellAutoConfiguration.class.getName(),
                    SpringShellAutoConfiguration.class.getName(),

                    JCommanderParameterResolverAutoConfiguration.class.getName(),
                    LegacyAdapterAutoConfiguration.class.getName(),
                    StandardAPIAutoConfiguration.class.getName(),
                    StandardCommandsAutoConfiguration.class.getName()
                    )
            );
        }
        // When the shell is enabled, only the base class's exclusions are returned, so the shell
        // auto-configurations load normally.
        return exclusions;
    }
}
