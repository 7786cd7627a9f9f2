/*
 * Names the shell spec "TextAnalyticsJob".
 */
package com.qualara.ta;

import com.qualara.ae.executionshelldef.ShellSpecs;

public class TAShellSpecs implements ShellSpecs
{
  public String getName()
  {
    return "TextAnalyticsJob";
  }
}
