// Calls each internal action of this project, adds beliefs, and does one
// environment action: the MAS has no environment, so the action fails.

!start.

+!start
	<- jason.init_stag_logger;
	   jason.get_session_id(S);
	   .print("Session id: ", S);
	   time.check(T);
	   .print("Time: ", T);
	   +seen(apple);
	   +position(cell(2,3))[percept_type(location)];
	   +checked_at(T);
	   pick(apple).

-!start
	<- .print("pick(apple) failed: no environment");
	   .stopMAS.
