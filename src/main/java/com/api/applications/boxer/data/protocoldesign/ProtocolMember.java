/*
 * Gives protocol-related classes a change-code record and a reflective walk over their object
 * graph. Each member keeps its own ProtocolChangeManager. getChangeCodes and clearChangeCodes
 * visit the fields declared by the runtime class and recurse into any ProtocolMember held
 * directly, inside a Collection or inside an array. Change codes record their owning protocol, and
 * clearing an AcquisitionProtocol notifies the main frame afterwards.
 */
package com.api.applications.boxer.data.protocoldesign;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Provides a common set of code for classes associated with a protocol
 */
public class ProtocolMember
{
	protected AcquisitionProtocol m_Protocol = null;
	/**
	 * Holds the change codes recorded on this member alone; nested members keep their own
	 * managers, which are reached only through the reflective walk.
	 */
	protected ProtocolChangeManager m_ChangeManager = new ProtocolChangeManager();

    public ProtocolMember(AcquisitionProtocol protocol)
    {
        m_Protocol = protocol;
    }

    /**
     * Copy constructor: binds to newProtocol and takes a clone of the source member's change codes
     * instead of sharing its manager.
     */
    public ProtocolMember(ProtocolMember member, AcquisitionProtocol newProtocol)
    {
        m_Protocol = newProtocol;
        m_ChangeManager = (ProtocolChangeManager)member.m_ChangeManager.clone();
    }

    public AcquisitionProtocol getProtocolMemberOwner()
    {
    	return m_Protocol;
    }

    /**
     * A protocol records itself as owner; any other member records the protocol it belongs to,
     * which may be null.
     */
    public void addChangeCode(String code, String ... cards)
    {
        m_ChangeManager.addChangeCode(this, code, ((this instanceof AcquisitionProtocol)? ((AcquisitionProtocol)this): m_Protocol), cards);
    }

    /**
     * Uses the shallow walk, which stops at the first member found with any code.
     */
    public boolean hasChangeCode()
    {
    	return (getChangeCodes(false).size() > 0);
    }

    /**
     * With deep false the walk returns as soon as anything has been gathered, starting with this
     * member's own codes; with deep true every reachable member is visited. Only fields declared
     * by the runtime class are read, not inherited ones. An exception during the walk ends it, and
     * the codes collected up to that point are returned.
     */
    @SuppressWarnings("unchecked")
	public ProtocolChangeManager getChangeCodes(boolean deep)
    {
    	ProtocolChangeManager changeGlom = new ProtocolChangeManager();

    	changeGlom.addAll(m_ChangeManager);
    	if(!deep && changeGlom.size() > 0) return changeGlom;

        try
        {
	        for(Field field : getClass().getDeclaredFields())
	        {
	        	field.setAccessible(true);
	            Object obj = field.get(this);
	            if(obj instanceof ProtocolMember)
	            {
	            	changeGlom.addAll(((ProtocolMember)obj).getChangeCodes(deep));
	            	if(!deep && changeGlom.size() > 0) return changeGlom;
	            }
	            else
	            if(obj instanceof Collection<?>)
	            {
	            	for(Iterator iter = ((Collection)obj).iterator(); iter.hasNext(); )
	            	{
	            		Object itobj = iter.next();
	            		if(itobj instanceof ProtocolMember)
	            		{
	            			changeGlom.addAll(((ProtocolMember)itobj).getChangeCodes(deep));
	                    	if(!deep && changeGlom.size() > 0) return changeGlom;
	            		}
	            	}
	            }
	            else
	            if(field.getType().isArray())
	            {
	            	for(int i = 0; i < Array.getLength(obj); i++)
	            	{
	            		Object arrayobj = Array.get(obj, i);
	            		if(arrayobj instanceof ProtocolMember)
	            		{
	            			changeGlom.addAll(((ProtocolMember)arrayobj).getChangeCodes(deep));
	                    	if(!deep && changeGlom.size() > 0) return changeGlom;
	            		}
	            	}
	            }
	        }
        }
        catch(Exception ex)
        {

        }

        return changeGlom;
    }

    /**
     * Clears this member first, then each nested member found the same way as in getChangeCodes.
     */
    public void clearChangeCodes()
    {
    	m_ChangeManager.clear();
        try
        {
	        for(Field field : getClass().getDeclaredFields())
	        {
	        	field.setAccessible(true);
	            Object obj = field.get(this);
	            if(obj instanceof ProtocolMember)
	            	((ProtocolMember)obj).clearChangeCodes();
	            else
	            if(obj instanceof Collection<?>)
	            {
	            	for(Iterator iter = ((Collection)obj).iterator(); iter.hasNext(); )
	            	{
	            		Object itobj = iter.next();
	            		if(itobj instanceof ProtocolMember)
	            			((ProtocolMember)itobj).clearChangeCodes();
	            	}
	            }
	            else
	            if(field.getType().isArray())
	            {
	            	for(int i = 0; i < Array.getLength(obj); i++)
	            	{
	            		Object arrayobj = Array.get(obj, i);
	            		if(arrayobj instanceof ProtocolMember)
	            			((ProtocolMember)arrayobj).clearChangeCodes();
	            	}
	            }
	        }
        }
        catch(Exception e)
        {
        }
        // The notification is sent only after the walk has run, so listeners hear of the clear
        // once nested members have been handled.
        if(this instanceof AcquisitionProtocol)
        {
			// tell the main frame that the change codes of the protocol were cleared
			EventNotifier.notifyOthMainFrameRequestListeners(
					OthMainFrameRequestEvent.CHANGE_CODE_CLEARED,
					"",
					"cleared"
				);
        }
    }

    /**
     * Lists each card name once, in first-seen order across the deep change codes; for example,
     * changes with cards {A, B} and {B, C} give the list items A, B, C.
     */
    public String getChangeCodeDetailsText()
    {
        List cards = new ArrayList();
        String strDetail = "<HTML>The following sections have changed:<UL>";

        for(Iterator cIter = getChangeCodes(true).iterator(); cIter.hasNext(); )
        {
            ProtocolChange pc = (ProtocolChange)cIter.next();
            for(int j = 0; j < pc.m_Cards.length; j++)
            {
                if(!cards.contains(pc.m_Cards[j]))
                {
                    strDetail+= "<LI>" + pc.m_Cards[j] + "</LI>";
                    cards.add(pc.m_Cards[j]);
                }
            }
        }

        return strDetail;
    }

}
