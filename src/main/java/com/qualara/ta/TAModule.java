/*
 * Plugs text-analytics into the module system. It registers two execution shells once the shell
 * registrar service becomes available, and describes the module with fixed values.
 */
package com.qualara.ta;

import com.qualara.ae.executionshelldef.ExecutionShellRegistrar;
import com.qualara.ae.module.Module;
import com.qualara.ae.module.ModuleDescriptor;
import com.qualara.utilities.services.ServiceRegistrar;

public class TAModule implements Module
{
  /**
   * Registration waits in a service listener, so boot works even before the
   * ExecutionShellRegistrar exists. When available fires, the registrar is looked up twice and the
   * text-analytics shell is registered before the category-builder shell.
   */
  public void boot()
  {
    ServiceRegistrar.get().onService(ExecutionShellRegistrar.class, new ServiceRegistrar.ServiceListener()
    {
      public void available()
      {
        ((ExecutionShellRegistrar) ServiceRegistrar.get().getService(
                                                                     ExecutionShellRegistrar.class))
        .registerShell(new TAExecutionShell());

        ((ExecutionShellRegistrar) ServiceRegistrar.get().getService(
                                                                     ExecutionShellRegistrar.class))
        .registerShell(new CategoryBuilderExecutionShell());
      }
    });
  }

  public ModuleDescriptor getModuleDescriptor()
  {
    return new ModuleDescriptor()
    {
      public String getModuleName()
      {
        return "mapreduceta";
      }

      public String getVendor()
      {
        return "IBM";
      }

      public String getVersion()
      {
        return "1.0.0.0";
      }

      public String getBuild()
      {
        return "000";
      }

      public String getCopyright()
      {
        return "(c) Copyright IBM Corp. 2012";
      }
    };
  }
}
