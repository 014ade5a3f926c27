package zaltevo.trace;

/**
*	A TraceComponent names one component that can be traced.
*/
public class TraceComponent
{
	private int	m_Id;
	private String	m_Name;
	private String	m_Description;

	public TraceComponent(int id, String name, String description)
	{
		// The fields are set once here and never changed.
		m_Id = id;
		m_Name = name;
		m_Description = description;
	}
}
