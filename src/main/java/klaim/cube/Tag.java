package klaim.cube;

// Marker interface.
public interface Tag	
{
}
