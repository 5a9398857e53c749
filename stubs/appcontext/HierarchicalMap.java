// Replacement for one class of the host's appcontext-2.1.jar, put into the unpacked Nexus war by start.sh: the
// original defines get and containsKey through each other, which overflows the stack on Java 8 and later, where
// ConcurrentHashMap.containsKey calls get. Same public members; local look-ups use ConcurrentHashMap.get alone.
package org.sonatype.appcontext.internal;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HierarchicalMap<K, V>
    extends ConcurrentHashMap<K, V>
    implements Map<K, V>
{

    private static final long serialVersionUID = 1L;

    private final HierarchicalMap<K, V> parent;

    public HierarchicalMap()
    {
        this( null );
    }

    public HierarchicalMap( HierarchicalMap<K, V> parent )
    {
        this.parent = checkParentContext( parent );
    }

    public HierarchicalMap<K, V> getParent()
    {
        return parent;
    }

    protected HierarchicalMap<K, V> checkParentContext( HierarchicalMap<K, V> parent )
    {
        for ( HierarchicalMap<K, V> p = parent; p != null; p = p.getParent() )
        {
            if ( p == this )
            {
                throw new IllegalArgumentException( "A map cannot be its own parent or ancestor" );
            }
        }
        return parent;
    }

    public boolean containsKey( Object key )
    {
        return containsKey( key, true );
    }

    public boolean containsKey( Object key, boolean searchParent )
    {
        return super.get( key ) != null || ( searchParent && parent != null && parent.containsKey( key, true ) );
    }

    public boolean containsValue( Object value )
    {
        return containsValue( value, true );
    }

    public boolean containsValue( Object value, boolean searchParent )
    {
        return super.containsValue( value ) || ( searchParent && parent != null && parent.containsValue( value, true ) );
    }

    public V get( Object key )
    {
        return get( key, true );
    }

    public V get( Object key, boolean searchParent )
    {
        V value = super.get( key );
        return value != null || !searchParent || parent == null ? value : parent.get( key, true );
    }

    /**
     * All entries of this map and its ancestors, the nearest one's value winning.
     */
    public Map<K, V> flatten()
    {
        Map<K, V> result = parent == null ? new HashMap<K, V>() : parent.flatten();
        for ( Map.Entry<K, V> e : entrySet() )
        {
            result.put( e.getKey(), e.getValue() );
        }
        return result;
    }

}
