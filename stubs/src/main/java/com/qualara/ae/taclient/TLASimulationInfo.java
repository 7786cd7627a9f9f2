// Stand-in for the TA client's TLA simulation result: the TLA instances found by one run.
package com.qualara.ae.taclient;

import java.util.List;

import com.ibm.spss.textanalytics.TLAInfo;

public class TLASimulationInfo {

	private final List<TLAInfo> tlaInfos;

	public TLASimulationInfo(List<TLAInfo> tlaInfos) {
		this.tlaInfos = tlaInfos;
	}

	public List<TLAInfo> getTLAInfos() {
		return tlaInfos;
	}
}
