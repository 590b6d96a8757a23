package com.calvodex.rmp.constants;

public enum RMPCommonFlags
{
	DomainDiscoveryYetToStart (1 << 0),
	DomainDiscoveryCompleted (1 << 1),
	
	InitialOUSync(0),
	InitialObjectCount(1),
	NoObjectCountinDB(-1),
	
	RepeatMinCounter(0),
	RepeatMaxCounter(3), // change by needs
	
	OperationStarted(0),
	OperationAbruptlyEnded(1),
	OperationCompleted(2),

	//Mapping bit for existing or new
	AddDataObject(0), // bit 0
	UpdateDataObject(1), // bit 1
	
	IsBackupSet(0),
	IsObjNewlySelected(1),
	
	IsDeleted(0), //Special bit for OBJECT which is added and deleted in between backup operations
	
	HasHistory(1),//Special flag for tempObjectsTable
	HasChange(2),//Special flag for tempObjectsTable
	IsDisabled(3),//Special flag for tempObjectsTable
	IsNotPresentInDC(4);//Special flag for tempObjectsTable
	
	/**
	 * value is a bit position and maskValue is 1 << value. The first two constants are already
	 * shifted, so DomainDiscoveryCompleted has value 2 and mask 4. NoObjectCountinDB's -1 shifts
	 * by 31, giving Integer.MIN_VALUE.
	 */
	public int value;
	public int maskValue;
	RMPCommonFlags(int val)
	{
		this.value = val;
		this.maskValue = 1<<val;
	}
}
