PACKAGE BODY ams_campaign_pvt AS
  g_pkg_name CONSTANT VARCHAR2(30) := 'AMS_CAMPAIGN_PVT';
  g_debug BOOLEAN := FALSE;
  g_count NUMBER NOT NULL := 0;
  e_invalid EXCEPTION;
  PRAGMA EXCEPTION_INIT(e_invalid, -20001);
  TYPE num_tab IS TABLE OF NUMBER INDEX BY BINARY_INTEGER;
  TYPE camp_rec IS RECORD (id NUMBER, name VARCHAR2(100 CHAR), status ams_campaigns.status%TYPE);
  CURSOR c_camp (p_id IN NUMBER) IS
    SELECT c.campaign_id, c.name, NVL(c.budget, 0) budget
      FROM ams_campaigns c, ams_lists l
     WHERE c.campaign_id = p_id AND c.list_id = l.list_id(+)
     ORDER BY c.name DESC, 2;
  CURSOR c_all IS SELECT * FROM ams_campaigns WHERE status IN ('A', 'B') FOR UPDATE;

  FUNCTION get_budget (p_id IN NUMBER, p_default IN NUMBER DEFAULT 0) RETURN NUMBER IS
    l_budget NUMBER;
    l_rec c_camp%ROWTYPE;
  BEGIN
    SELECT budget INTO l_budget FROM ams_campaigns WHERE campaign_id = p_id;
    RETURN NVL(l_budget, p_default) * 1.5 - 2 / 3;
  EXCEPTION
    WHEN NO_DATA_FOUND THEN
      RETURN p_default;
    WHEN TOO_MANY_ROWS OR VALUE_ERROR THEN
      RAISE;
  END get_budget;

  PROCEDURE update_status (p_id IN NUMBER, p_status IN OUT NOCOPY VARCHAR2, x_msg OUT VARCHAR2) IS
    l_ids num_tab;
    l_total NUMBER := 0;
    PROCEDURE log_it (p_text VARCHAR2) IS
    BEGIN
      IF g_debug THEN
        dbms_output.put_line(g_pkg_name || ': ' || p_text);
      END IF;
    END;
  BEGIN
    <<outer>>
    FOR r IN c_camp(p_id) LOOP
      l_total := l_total + r.budget;
      EXIT WHEN l_total > 1000;
    END LOOP;
    FOR i IN 1 .. 10 LOOP
      l_ids(i) := i * 2;
    END LOOP;
    FOR r IN (SELECT campaign_id FROM ams_campaigns WHERE ROWNUM < 5) LOOP
      NULL;
    END LOOP;
    WHILE l_total > 0 LOOP
      l_total := l_total - 1;
      CONTINUE WHEN MOD(l_total, 2) = 0;
    END LOOP;
    LOOP
      EXIT;
    END LOOP;
    CASE p_status
      WHEN 'A' THEN x_msg := 'active';
      WHEN 'C' THEN x_msg := 'closed';
      ELSE x_msg := NULL;
    END CASE;
    x_msg := CASE WHEN l_total IS NULL THEN 'none' WHEN l_total BETWEEN 1 AND 10 THEN 'few' ELSE 'many' END;
    IF p_status NOT IN ('A', 'B') AND NOT (x_msg LIKE 'a%') OR l_total >= 5 THEN
      UPDATE ams_campaigns c SET status = p_status, last_update_date = SYSDATE WHERE campaign_id = p_id;
    ELSIF p_status = 'D' THEN
      DELETE FROM ams_campaigns WHERE campaign_id = p_id;
    ELSE
      INSERT INTO ams_campaigns (campaign_id, name, status) VALUES (p_id, 'x' || TO_CHAR(SYSDATE, 'YYYY'), p_status);
    END IF;
    INSERT INTO ams_log SELECT p_id, SYSDATE FROM dual WHERE NOT EXISTS (SELECT 1 FROM ams_log WHERE id = p_id);
    MERGE INTO ams_totals t USING ams_campaigns s ON (t.id = s.campaign_id)
      WHEN MATCHED THEN UPDATE SET t.total = s.budget
      WHEN NOT MATCHED THEN INSERT (id, total) VALUES (s.campaign_id, s.budget);
    OPEN c_all;
    FETCH c_all BULK COLLECT INTO l_ids LIMIT 100;
    CLOSE c_all;
    FORALL i IN 1 .. l_ids.COUNT
      DELETE FROM ams_lists WHERE list_id = l_ids(i);
    EXECUTE IMMEDIATE 'begin null; end;' USING IN p_id;
    SAVEPOINT before_commit;
    log_it('done ' || SQL%ROWCOUNT);
    COMMIT;
  EXCEPTION
    WHEN e_invalid THEN
      ROLLBACK TO before_commit;
    WHEN OTHERS THEN
      ROLLBACK;
      RAISE;
  END update_status;

BEGIN
  g_count := 1;
END ams_campaign_pvt;
